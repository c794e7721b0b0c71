package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through one MediaPlayer. Commands arrive as started intents, and
 * every change is reported through LocalBroadcastManager, so only this process hears it. Bound
 * clients read the state through the getters.
 */
public class AudioService extends Service {

    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = R.id.audio_player_notification;

    /**
     * The service instance that is running, so the playlist manager's static callbacks can reach
     * it. Set in onCreate and cleared in onDestroy; the manager reads it from its worker thread.
     */
    private static volatile AudioService runningService;

    /**
     * Counts the tracks that failed to play since a caller last set it to 0. The activity resets
     * it whenever it hands a track or a playlist to the service.
     */
    public int retryCount;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    // True from onPrepared until the player is stopped, reset or fails.
    private boolean prepared;
    /**
     * Whether a track starts once it is prepared. Every play request sets it; clearing it while a
     * track is preparing leaves that track paused when it is ready.
     */
    private boolean autoPlay;
    private boolean playingFromCache;
    private int playerType;
    private Playlist playlist;
    // The track being played or loaded and its index in the held playlist; null and -1 when stopped.
    private AudioItem currentItem;
    private int currentItemIndex = -1;
    private String nowPlayingText = "";
    // The last repeat mode set, reported while the service holds no playlist.
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    // Awaits the playlist a play request named; one load at a time.
    private BroadcastReceiver playlistLoadedReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A stop or another track may have come first; that preparation no longer counts.
            if (mp != player || state != PlaybackState.Preparing) {
                return;
            }
            prepared = true;
            if (!autoPlay) {
                setState(PlaybackState.Paused);
            } else if (startPlayer()) {
                setState(PlaybackState.Playing);
            }
        }
    };

    /**
     * The end of a track moves on as the playlist says: the same track under repeat one, the next
     * in play order otherwise, and -1 to stop after the last track with repeat off.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player || state != PlaybackState.Playing) {
                return;
            }
            // A live stream has no end, so a completion means the connection dropped. Playback
            // stops there instead of moving on to the next track.
            if (playlist == null || (currentItem != null && currentItem.type.isLiveStream())) {
                stopPlayback();
                return;
            }
            int index = playlist.next(Playlist.AdvanceType.AUTOMATIC);
            if (index < 0) {
                stopPlayback();
            } else if (index == currentItemIndex && prepared
                    && AudioItem.isSame(playlist.getItem(index), currentItem)) {
                // The same track again, under repeat one or repeat all over a single track. It is
                // still prepared, so it only starts over from the top.
                seekTo(0);
                startPlayer();
            } else {
                skipTo(index);
            }
        }
    };

    /**
     * Returns true so the player does not also report a completion for the failed track.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                onPlaybackError();
            }
            return true;
        }
    };

    /**
     * The playlist manager calls these two on its worker thread after loading or expanding a list.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // Posts the list to the running service on the main thread, where the player lives.
    private static void handOver(final Playlist newList) {
        final AudioService service = runningService;
        if (service != null && newList != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    service.takeOverPlaylist(newList);
                }
            });
        }
    }

    /**
     * Replaces the held list only with one that isSameAs it and has tracks. While a track is
     * playing or paused, the new list's current index moves to that track when the new list
     * contains it, so playback carries on where it is.
     */
    private void takeOverPlaylist(Playlist newList) {
        if (runningService != this || newList == playlist || !newList.isSameAs(playlist)
                || newList.size() == 0) {
            return;
        }
        if (state != PlaybackState.Stopped && currentItem != null) {
            int index = indexOfItem(newList, currentItem, currentItemIndex);
            if (index >= 0) {
                newList.setCurrentIndex(index);
            }
            currentItemIndex = index;
        }
        newList.playerState = state;
        playlist = newList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        player = createPlayer();
        // On Android O and later the channel must exist before startForeground uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.now_playing), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * An intent without an action is ignored. PLAYER_TYPE, when present, is kept and reported
     * with every state change.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE")) {
            playerType = intent.getIntExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
        }
        if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START".equals(action)) {
            // Only starts the service, so it keeps running after its clients unbind.
        } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY".equals(action)) {
            handlePlay(intent);
        } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE".equals(action)) {
            pausePlayback();
        } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP".equals(action)) {
            cancelPlaylistLoad();
            stopPlayback();
        } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREV".equals(action)) {
            if (playlist != null) {
                skipTo(playlist.previous());
            }
        } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT".equals(action)) {
            if (playlist != null) {
                skipTo(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelPlaylistLoad();
        stopForeground(true);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * A play request that comes from a finished download names its playlist. When the service
     * holds another list or none, that playlist is loaded first and the track plays once the
     * manager reports it loaded. A newer play request drops a load still awaited.
     */
    private void handlePlay(Intent intent) {
        cancelPlaylistLoad();
        autoPlay = true;
        int index = intent.getIntExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT");
            loadPlaylistThenPlay(playlistId,
                    intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX"),
                    loadIntent, index);
        } else if (playlist != null) {
            playTrack(index, true);
        }
    }

    /**
     * Registers a one-shot receiver for prefix + "broadcast.PLAYLIST_LOADED" and sends the load
     * intent. The manager's broadcasts carry CATEGORY_DEFAULT, so the filter needs it too. Without
     * a prefix or a load intent nothing can be loaded, and the request is dropped.
     */
    private void loadPlaylistThenPlay(final String playlistId, String prefix, PendingIntent loadIntent,
                                      final int index) {
        if (prefix == null || loadIntent == null) {
            return;
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelPlaylistLoad();
                Playlist loaded = Audio462610_PlaylistManager.getCurrentPlaylist();
                if (loaded != null && playlistId.equals(loaded.id)) {
                    setPlaylist(loaded);
                    autoPlay = true;
                    playTrack(index, true);
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException ex) {
            cancelPlaylistLoad();
        }
    }

    private void cancelPlaylistLoad() {
        if (playlistLoadedReceiver != null) {
            broadcaster.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    /**
     * Returns hint when the item there is the same track, otherwise the first index holding it,
     * or -1 when the list does not contain it.
     */
    private static int indexOfItem(Playlist list, AudioItem item, int hint) {
        if (AudioItem.isSame(list.getItem(hint), item)) {
            return hint;
        }
        for (int i = 0; i < list.size(); i++) {
            if (AudioItem.isSame(list.getItem(i), item)) {
                return i;
            }
        }
        return -1;
    }

    // Plays the track a move through the playlist landed on; -1 means there was none.
    private void skipTo(int index) {
        if (index >= 0) {
            autoPlay = true;
            playTrack(index, false);
        }
    }

    /**
     * With allowResume, a request for the track already loaded does not start it over: a paused
     * track resumes and a preparing one goes on preparing. Any other request loads the track.
     */
    private void playTrack(int index, boolean allowResume) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        boolean sameTrack = index == currentItemIndex && AudioItem.isSame(item, currentItem);
        if (allowResume && sameTrack && state == PlaybackState.Paused && prepared) {
            playlist.setCurrentIndex(index);
            if (startPlayer()) {
                setState(PlaybackState.Playing);
            }
        } else if (allowResume && sameTrack && state == PlaybackState.Preparing) {
            playlist.setCurrentIndex(index);
        } else {
            playItem(index, item);
        }
    }

    /**
     * Loads a track from the start. Listeners hear TRACK_CHANGED, then Preparing, then the new
     * now-playing text; the now-playing text is already set when Preparing arrives, because the
     * activity reads it then.
     */
    private void playItem(int index, AudioItem item) {
        playlist.setCurrentIndex(index);
        currentItem = item;
        currentItemIndex = index;
        broadcast(new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED"));
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title
                : (item.uri != null ? item.uri : "");
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        try {
            resetPlayer();
            applyAudioAttributes();
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException ex) {
            onPlaybackError();
        }
    }

    /**
     * An asset is opened from the app's assets, inside the playlist's asset folder when it has
     * one. A URL track that the audio cache holds plays from its file; any other URL or live
     * stream plays from its address.
     */
    private void setDataSource(AudioItem item) throws IOException {
        String uri = item.uri;
        if (uri == null || uri.length() == 0) {
            throw new IOException("The track has no uri");
        }
        if (item.isAsset()) {
            String assetFolder = playlist.assetFolder;
            String fileName = assetFolder != null && assetFolder.length() > 0 ? assetFolder + "/" + uri : uri;
            AssetFileDescriptor afd = getAssets().openFd(fileName);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            String cachedPath = getCachedPath(item);
            player.setDataSource(cachedPath != null ? cachedPath : uri);
            playingFromCache = cachedPath != null;
        }
    }

    /**
     * The path of the downloaded file of a URL track, or null when the cache does not hold one
     * that still exists. Live streams are never downloaded.
     */
    private static String getCachedPath(AudioItem item) {
        if (item.type != AudioItem.ItemType.URL) {
            return null;
        }
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        if (map != null && map.hasFile(item.uri)) {
            String path = map.getFilePath(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private MediaPlayer createPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        return mediaPlayer;
    }

    // Set on the idle player before each track, since a reset may drop it.
    private void applyAudioAttributes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Starts the prepared player; on a refusal the error is reported and false returned.
     */
    private boolean startPlayer() {
        try {
            player.start();
            return true;
        } catch (IllegalStateException ex) {
            onPlaybackError();
            return false;
        }
    }

    private void resetPlayer() {
        prepared = false;
        playingFromCache = false;
        if (player != null) {
            try {
                player.reset();
            } catch (IllegalStateException ignore) {
            }
        }
    }

    /**
     * Pauses only a playing track. A track still preparing is kept from starting, and stays
     * paused once it is ready.
     */
    private void pausePlayback() {
        if (state == PlaybackState.Playing) {
            try {
                player.pause();
            } catch (IllegalStateException ex) {
                onPlaybackError();
                return;
            }
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            autoPlay = false;
        }
    }

    /**
     * Listeners hear the position go back to 0, then Stopped, then an empty now-playing text. The
     * playlist keeps its current index, so the next play starts from the same track.
     */
    private void stopPlayback() {
        if (player != null && prepared) {
            try {
                player.stop();
            } catch (IllegalStateException ignore) {
            }
        }
        dropTrack();
        broadcastPosition(0);
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    /**
     * The failed track is dropped and the player reset. Stopped is broadcast before ERROR, so the
     * activity blanks the title first and then shows the message.
     */
    private void onPlaybackError() {
        String title = nowPlayingText;
        retryCount++;
        dropTrack();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, title));
        broadcast(intent);
    }

    private void dropTrack() {
        resetPlayer();
        currentItem = null;
        currentItemIndex = -1;
        nowPlayingText = "";
    }

    /**
     * The held playlist records the state too, so the activity saves it with the list.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        updateForeground();
        Intent intent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.STATE", newState.name());
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    /**
     * While it holds a track the service stays in the foreground, so the system keeps it playing
     * after the screen is left. The notification shows the now-playing text and opens the screen
     * with fromNotification, which keeps it from starting a track of its own.
     */
    private void updateForeground() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Intent intent = new Intent(this, Audio462610.class);
        intent.putExtra("fromNotification", true);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.now_playing))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    /**
     * The activity's filters list CATEGORY_DEFAULT, and a filter only matches an intent whose
     * categories it lists, so every broadcast carries it.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True for a live stream, and for a URL track that plays from its address rather than from a
     * downloaded file.
     */
    public boolean isStreaming() {
        if (currentItem == null) {
            return false;
        }
        return currentItem.type.isLiveStream()
                || (currentItem.type == AudioItem.ItemType.URL && !playingFromCache);
    }

    // In milliseconds; -1 while no track is prepared.
    public int getPosition() {
        if (!prepared || player == null) {
            return -1;
        }
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException ex) {
            return -1;
        }
    }

    /**
     * In milliseconds; -1 while no track is prepared, for a live stream, and when the player
     * does not know it.
     */
    public int getDuration() {
        if (!prepared || player == null || (currentItem != null && currentItem.type.isLiveStream())) {
            return -1;
        }
        try {
            int duration = player.getDuration();
            return duration > 0 ? duration : -1;
        } catch (IllegalStateException ex) {
            return -1;
        }
    }

    // Seeks only a prepared track, and then broadcasts the new position.
    public void seekTo(int ms) {
        if (!prepared || player == null) {
            return;
        }
        try {
            player.seekTo(ms);
        } catch (IllegalStateException ex) {
            return;
        }
        broadcastPosition(ms);
    }

    /**
     * The title of the track being played or loaded, or its uri when it has no title; "" when
     * there is none.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // The track being played or loaded, or null when stopped.
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only stores the list; whatever is playing goes on until the next command. The index of
     * the loaded track is looked up again, so a paused track can still resume from the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && currentItem != null) {
            currentItemIndex = indexOfItem(playlist, currentItem, currentItemIndex);
        }
    }

    // Applies to the held playlist and is remembered for when there is none.
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatMode != null ? repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }
}
