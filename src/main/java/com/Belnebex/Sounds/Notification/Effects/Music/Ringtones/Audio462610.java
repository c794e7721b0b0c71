/*
 * Drives a screen that lists audio tracks, plays them through a bound AudioService, and can hand a
 * track to SetRingtoneService as ringtone, notification or alarm sound. The playlist is built at
 * once from four parallel resource arrays, or, when it is expandable, loaded or expanded by
 * Audio462610_PlaylistManager, which replies with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist and a refreshed list. Playback state comes back through
 * AudioServiceReceiver broadcasts and the once-a-second progressUpdater. Cache flags are
 * reconciled by CacheSyncTask after the cache service binds. onStart binds both services and
 * registers the receivers, and onStop undoes all of it, so the two must stay paired.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements its own click, row-click and row context-menu listeners, so the buttons and the
 * AudioListAdapter call back into this one object. View fields are looked up lazily and some are
 * dropped in onStop, and both service references arrive later through ServiceConnection callbacks,
 * so nearly every method checks for null before using them.
 */
public class Audio462610 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when no entry matches and is passed to ActivityNames.getTitle for the share fallback text.
     */
    int activityIndex = -1;
    /**
     * Last text handed to setTrackTitleText. Several branches compare it with the no_track string
     * to decide whether the title may be overwritten, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; it is not cleared on
     * disconnect, so serviceBound, not this field, tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated once in onCreateDialog for dialog 2 and filled each time in onPrepareDialog;
     * onSaveInstanceState also reads its scroll view to keep the scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them, onPrepareDialog
     * reads them, and all of them are written to and read back from the saved instance state so
     * the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and a restored non-null value makes onCreate treat the info dialog as
     * showing.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a URL by hasNewInfoHtml; it is saved and restored with the instance state.
     */
    volatile String lastInfoHtml;
    /**
     * True only for a fresh launch that did not come from a notification; cleared after the first
     * autoplay decision so playback starts at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and saved so
     * a rotated activity can show it again.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen. After the service connects it may be the very same object the service
     * holds, so changes to it can reach the service directly.
     */
    private Playlist playlist;
    private PodcastPlayMode playerType = PodcastPlayMode.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both tint colors start from the same fixed value and are replaced by applyThemeColors in
     * onCreate and again by onToolbarSwatchReady.
     */
    private int controlColor = -0x20000001;
    private int accentColor = -0x20000001;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect;
     * serviceBindRequested stops onStart and playTrackAt from issuing a second bindService while
     * one is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags all start true and gate both the context menu entries and their handling in
     * onContextItemSelected; shareActionEnabled gates the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Drives the paused blink of the elapsed time: each tick applies blinkVisible and then flips
     * it, so starting from false the first tick hides the time and the next shows it.
     * startPausedBlink schedules the ticks and stopPausedBlink ends them and forces the time
     * visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity; used to move dialog changes from track-info
     * callbacks onto the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed-time
     * text. It stops rescheduling itself once the service is not playing or the service or seek
     * bar is gone; updatePlayerUi posts it again when playback is found running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none to report, and the text then falls back
            // to 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Rescheduling only while playing ends the loop by itself when playback pauses or
            // stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses,
     * then the address for URL items. For title "Rain", no album, artist "Kay" and year "1999" the
     * inner text is "Rain (Kay, 1999)". Without a title the address alone is used, and with no
     * item the text is empty.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                title = name;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, and details are
                // joined by ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                // URL items get their address after a space, e.g. "Rain (Kay) " followed by the
                // URI.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The result always goes through the listening_to format string, even when the title is
        // empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Carry a context-menu action across the permission dialogs and the write-settings screen.
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm; -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * First step of the storage permission chain. With permission already granted it calls
     * setAsSound at once; otherwise it asks, showing an explanation first when the platform
     * advises one, and the answer arrives in onRequestPermissionsResult, which reads the pending
     * fields set here.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires both buttons to this one listener.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending field is used as the request code so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audio462610.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the explanation with back or a touch outside drops the
                        // pending action just like Cancel.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed: the system dialog is shown directly and the result is
                // routed by requestCode.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request code 3 maps to TYPE_ALARM, which is 4. The pending action is cleared right
            // after, since nothing waits for a callback.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.action.LOAD", null, this, Audio462610_PlaylistManager.class);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio462610_playlist.json");
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Turns fetched metadata into the info dialog. It clears the task and item first, so a later
     * save no longer records a fetch in progress, then on the main thread removes progress dialog
     * 3, fills the trackInfo fields and shows dialog 2. Posting through the handler keeps the
     * dialog calls on the main thread whichever thread the listener fires on.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Null or empty metadata shows only the item title and no stream block, which
                    // onPrepareDialog then hides.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song, e.g. "Radio" + two line separators + "Track A"; otherwise
                        // just "Radio".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A streamStatus of 0 selects the offline text, any other value the online
                        // text.
                        sb.append(getString(metadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top; only a restored dialog keeps an
                    // old position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE uses the control color and keeps the current drawable,
     * while SEQUENTIAL and any other value reset the icon and use the dimmer accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity list and the service list. On SHUFFLE the
     * activity list reshuffles and its order is copied to the service list so both step through
     * the same sequence; the mode is then shown, persisted under PREF_PLAYLIST_MODE, and a toast
     * appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        Playlist srvList = audioService != null ? audioService.getPlaylist() : null;
        if (srvList != null) {
            srvList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean order_copied = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The order is copied only when it fits: with 10 shuffled entries and 10
                        // service items it is copied; with 8 service items the service list
                        // reshuffles on its own instead. An empty or null service item list also
                        // takes the copy.
                        if (srvList.items == null || (srvList.items.size() == 0) || (playlist.shuffleOrder.size() == srvList.items.size())) {
                            // A new ArrayList keeps the two lists from sharing one order object.
                            srvList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            order_copied = true;
                        }
                    }
                }
                if (!order_copied) {
                    srvList.reshuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, newMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the repeat button: OFF shows the plain icon in the accent color, ONE_TRACK the
     * repeat-one icon in the control color, ALL_TRACKS the plain icon in the control color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local list, shows it, and persists it
     * under PREF_REPEAT_MODE. The options menu passes a null message, so only the button path
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, newMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument; back
     * or a touch outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when includePlay is true and the
     * service holds this activity's list; e.g. while the service plays another list, play is shown
     * even if includePlay is true.
     */
    private void updatePlayPauseButtons(boolean includePlay) {
        boolean play = includePlay && isPlaylistInService();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastInfoHtml; with lastInfoHtml null, any
     * non-null URL counts as new.
     */
    private boolean hasNewInfoHtml(String url) {
        return url != null && !url.equals(lastInfoHtml);
    }

    // True when the given cache file name resolves to an existing file of the audio cache.
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Second permission path, used when system settings cannot be written. OK opens the system
     * screen for this package under request code 50, and onActivityResult continues with the
     * storage step if access was granted; Cancel, other buttons or dismissal drop the pending
     * action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.Belnebex.Sounds.Notification.Effects.Music.Ringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    // Created with empty text and filled by setText, so the same object serves
                    // every message.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Picks the tint colors and applies them to the player controls. A primaryColor of -1 means
     * none was supplied, and the toolbar theme's text color is used when that theme attribute
     * resolves. The accent starts equal to the control color and becomes the theme's secondary
     * text color when the toolbar theme exists.
     */
    private void applyThemeColors(int primaryColor) {
        // onCreate always passes -1; onToolbarSwatchReady passes its body color, which can also be
        // -1.
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
            }
        } else {
            controlColor = primaryColor;
        }
        // Without a toolbar theme the accent matches the control color, so active and inactive
        // indicators look the same.
        accentColor = controlColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), controlColor);
        }

        // Play, pause, prev, next and the time and title texts get the control color; the shuffle
        // and repeat indicators get the accent color until their update methods retint them.
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and, for a ringtone, isPhoneDevice true. Only when all pass is
     * SetRingtoneService started with the item, the asset folder and the sound type. soundType
     * must be 1, 2 or 4, because getSoundTypeLabel throws on any other value and two of the
     * messages use it.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's asset folder and the sound type travel as
                        // extras; the service runs apart from this screen, so the action outlives
                        // a rotation.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; onStop does not clear this field.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts a track by index. The local selection moves first, the item comes from the adapter,
     * which is built from the same playlist so indices match, and the service receives the whole
     * playlist plus a play intent carrying the index. recyclerView must already exist, and without
     * a service only the selection moves.
     */
    private void playTrackAt(final int baseIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(baseIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(baseIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The retry count is reset to 0 each time a playlist is handed to the service here, as
            // in every other hand-over in this class.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", baseIndex);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            // Binding here lets onServiceConnected refresh the UI once the service is ready; when
            // already bound the UI updates at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Looks the elapsed-time view up on first use; the blink code depends on this field being set
     * before it can stop blinking.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps the three RingtoneManager constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4) to labels; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Static, so every instance of this activity shares one checker and one autoStartEnabled flag.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    static private boolean autoStartEnabled = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * cleared after the first autoplay decision.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Asks the playlist manager to rebuild the list from resources. An empty playlist carrying the
     * id, saved modes and class name is published as the manager's current playlist, the intent
     * carries the four resource array ids and asks for a save afterwards, and the refresh spinner
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder;
        Intent intent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio462610_PlaylistManager.class);
        builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio462610/playlist_0";
        builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.className = this.getClass().getName();
        // The empty playlist is published before startService is called.
        Audio462610_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462610_track_files);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462610_track_titles);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462610_track_descriptions);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462610_track_types);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio462610_playlist.json");
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
    }

    /**
     * Builds the row menu. The group id encodes the action and the item id carries the row index,
     * which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Nothing is added for an invalid index or a missing playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A row without an item gets a generic header and no info entry, but still the
                // sound and share entries.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when isPhoneDevice returns true, the same test
            // setAsSound applies.
            if (ringtoneMenuEnabled && isPhoneDevice())
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);

        }
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, restores the saved
     * scroll position, and then makes the autoplay decision. An explicit autoplay index is used
     * once and cleared; autoPlayOnStart is cleared only when the service is already bound,
     * otherwise audioConnection makes the decision.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean same_list = playlist.isSameAs(audioService.getPlaylist());
                    // Plays only when the service is stopped or paused on a different list, so a
                    // list already active in the service is not restarted; e.g. index 3 with a
                    // stopped service plays track 3.
                    if (audioService.isStopped() || (audioService.isPaused() && !same_list)) playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                } else {
                    if (!autoPlayOnStart)
                        return;
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same))
                        playTrackAt(0);
                }
                // Reached only with a bound service, so an early call before binding leaves the
                // flag for onServiceConnected.
                autoPlayOnStart = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the same title resource as the toolbar.
        return getString(R.string.Audio462610_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same array that onCreate searches to find activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Modes live in a named preferences file, while list position, player state and current track
     * go to getPreferences, the activity's own file.
     */
    private final static String PREFS_NAME = "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioActivity";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    private final static String PREF_LIST_INDEX = "listIndex";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks here apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatModeOrDefault: saved value, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
     * that is stored as 0. Player state and current track are stored only when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list counts as the same list per isSameAs; the
     * receivers and controls use it to ignore a service busy with another list.
     */
    private boolean isPlaylistInService() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install, so the check only applies from M
     * on.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, reported by devices
     * without a voice radio, disables the ringtone option.
     */
    private boolean isPhoneDevice() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage is treated as not mounted here, unlike in
     * CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a request deferred until the menu existed.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    // Starts blinking the elapsed time unless the blinker is already running.
    private void startPausedBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                // The first tick is posted one interval later and running is set afterwards, so a
                // second call while blinking posts nothing more.
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playlist manager replies. LOADED and EXPANDED adopt the manager's current playlist
     * with the saved modes, sync it with the service and redraw; NOT_LOADED starts an expansion;
     * EXPANDED and an ERROR_EXPANDING status stop the spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean autoPlay;
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new list goes to the service only
                // when the service has none or holds the old one.
                autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatModeOrDefault();
                shuffleMode = getShuffleModeOrDefault();
                newPlaylist = Audio462610_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // transferState runs before the redraw so the highlighted row matches the
                    // track the service is on.
                    transferState(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the loaded path saves; the expanded path asked the manager to save in
                    // expandPlaylist.
                    savePlaylist();
                    if (autoPlay) {
                        // autoPlay is true only when audioService was non-null, so these calls
                        // have a service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // The elapsed time blinks right away when a paused session on this list is
                    // found.
                    if (audioService != null && isPlaylistInService() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startPausedBlink();
                    }
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatModeOrDefault();
                shuffleMode = getShuffleModeOrDefault();
                newPlaylist = Audio462610_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferState(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistSaveStatus name; only
                    // ERROR_EXPANDING is acted upon.
                    PlaylistSaveStatus status = PlaylistSaveStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts in the UI, dropping every one when the service holds another list.
     * State changes update the play and pause buttons, blinking, seek bar and title, and finally
     * repaint all rows so per-row play markers change.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistInService()) {
                return;
            }
            if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                // The STATE extra must hold a PlaybackState constant name; a missing or unknown
                // value makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                switch (newState) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopPausedBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Only Paused makes the elapsed time blink. Playing, Stopped and Preparing
                        // call stopPausedBlink, which stops the blinking and keeps the time
                        // visible.
                        startPausedBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopPausedBlink();
                        // On stop the title is blanked unless it already reads no_track, which
                        // stays as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopPausedBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // recyclerView is set in onCreate, so it exists whenever a receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while stopped becomes empty unless
                // the title already reads no_track, so a stopped player keeps either that text or
                // a blank line.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next state or text change.
                String error = intent.getStringExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability test uses the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. If access is now granted and an action is
     * pending, the storage step resumes with the saved code and index; otherwise the pending
     * action is dropped. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the current list and index (0 without a list) to the
     * service; prev and next go through the service only when it holds this list, otherwise they
     * just move the local selection and repaint. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistInService()) {
                    // isPlaylistInService being true implies audioService is non-null.
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistInService()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default: {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs a row menu action: the item id is the row index and the group id the action. Groups 1
     * to 3 start the permission chain, 4 shares the row, 6 opens the track info, and 11 to 19
     * drive playback and the cache. An item id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            handled = true;
            int groupId = item.getGroupId();
            AudioItem audioItem;
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked before storage permission; without it
                        // the settings screen opens first and onActivityResult resumes the storage
                        // step afterwards.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                // An empty share text falls back to the activity title from
                                // ActivityNames.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // showDialog(3) opens the progress dialog, and onPrepareDialog starts
                            // the fetch for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Download then play: a pending play intent for the row, carrying list
                            // id, manager prefix, title and a pending load intent for the playlist
                            // file, goes to the cache service, directly when bound or through a
                            // DOWNLOAD intent with AUTOPLAY set. Each PendingIntent gets its own
                            // code from DownloadRequestCodes.next.
                            int requestCode = DownloadRequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio462610_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio462610_PlaylistManager.createLoadIntent(this, "Audio462610_playlist.json");
                            playIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, DownloadRequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            Intent serviceIntent;
                            if (audioCacheService != null) {
                                // Download only: AUTOPLAY is false on the fallback intent and no
                                // play intent is attached.
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel works only with a bound cache service and only for items still QUEUED
                    // or DOWNLOADING; the cancel intent carries the URI, the current time and the
                    // cache file name and is started through the cache service.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState cacheState = cacheService.cache.getState(uri);
                                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the row.
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    break;
                // Pause, stop and rewind act only on the row that is current in the list the
                // service holds; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean valid_menu_item = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (valid_menu_item) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean valid_menu_item = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (valid_menu_item) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewind seeks the current track to 0 and resets its cached size; any other row
                // only gets its size reset, and that only with a bound cache service. Rows are
                // repainted only when something changed.
                case 18:
                    boolean refresh_items = false;
                    if (audioService != null && playlist != null) {
                        boolean valid_menu_item = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (valid_menu_item) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                            refresh_items = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            refresh_items = true;
                        }
                        if (refresh_items) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service, or through a started DELETE intent when
                // it is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in order: player controls and listeners, the list, activityIndex,
     * restored dialog and title state, the autoplay decision, then the playlist, which is either
     * requested from the manager service or built at once from resources. Volume stream, ads and
     * theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio462610_activity_title);

        // The controls layout is inflated into the stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip full relayouts when its content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An entry X matches when getPackageName() + "." + X equals this class's full name, so the
        // array holds names relative to the package; the loop keeps the first match.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = this.getClass().getName();
            String classNameBase = getPackageName() + ".";
            for (int i = 0, len = classNames.length; i < len; i++) {
                if (thisClassName.equals(classNameBase + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastInfoHtml = savedInstanceState.getString("LastInfoHtml");
            // A saved item means a fetch was running at save time, which also counts as showing
            // track info when choosing the load age.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean playFromService;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            playFromService = intent.getBooleanExtra("fromNotification", false);
        } else {
            playFromService = false;
        }
        // Autoplay only on a fresh launch: never after recreation and never when opened from the
        // player notification.
        if (savedInstanceState != null || playFromService) {
            autoPlayOnStart = false;
        } else {
            autoPlayOnStart = true;
        }

        // Only when the manager is not already loading or expanding is a new playlist requested;
        // expandable lists are loaded from the saved file and answered by broadcast, others are
        // built here synchronously.
        if (!Audio462610_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, or 0 while track info is shown or being fetched.
                loadPlaylistWithMaxAge((!showingTrackInfo && !isShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                final Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio462610/playlist_0";
                builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.FROM_RESOURCES;
                Resources res;
                res = this.getResources();
                // The four arrays are parallel: entry i of each describes track i.
                builder.setTracks(res.getStringArray(R.array.Audio462610_track_files),
                        res.getStringArray(R.array.Audio462610_track_titles),
                        res.getStringArray(R.array.Audio462610_track_descriptions),
                        res.getStringArray(R.array.Audio462610_track_types));
                builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, no new request is sent; a recreated activity keeps its
            // restored flags, and a fresh one recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio462610_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = findViewById(R.id.contentAdLayout);
        ContentAds.load(this, ll);

        // Only the current rotation is stored.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Builds the toolbar menu. Share is pinned as an always-visible action when enabled, otherwise
     * removed; refresh is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // Clearing the field makes start and stopRefreshProgress skip the action view.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded into the same container as in onCreate.
        LinearLayout ll = findViewById(R.id.contentAdLayout);
        ContentAds.load(this, ll);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog built around trackInfoView, 3 an
     * indeterminate progress dialog. Managed dialogs are created once and reused until
     * removeDialog, so onPrepareDialog fills them on every show and removeDialog(3) forces a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag so a later save does
                                        // not bring the dialog back.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                d = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running: the task is cancelled, the
                        // fetch state cleared, and the dialog discarded so the next showDialog(3)
                        // builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
        }
        return d;
    }

    /**
     * Drops the fetch task and the service reference; unbinding and receiver removal already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share uses the most specific text available: the service's now-playing text plus address
     * when a track is prepared, else the current list item, else the activity title. The repeat
     * items require a playlist to count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += playingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // return to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle items apply the mode without a toast, but handled stays false, so super
            // also sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row, player state and current track current for
        // the next restore.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For 2 it fills the rows, hiding heading, line and
     * text of every empty one; for 3 it starts the fetch chosen by item kind: stream metadata for
     * live streams, asset data for assets, a URL task otherwise. With no item the progress dialog
     * is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                TrackInfoTask.Listener listener;
                if (item.type.isLiveStream()) {
                    // A live stream whose URL is not new skips the network and shows the dialog
                    // with empty metadata.
                    if (hasNewInfoHtml(item.uri)) {
                        trackInfoItem = item;
                        listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(String url, TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(String url, TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Each task stores itself in trackInfoTask so cancel and onDestroy can stop
                    // it; its listener ends in showTrackInfo.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String assetFolder = playlist.assetFolder;
                            // With folder "sounds" and URI "a.ogg" the asset path becomes
                            // "sounds/a.ogg"; a null or empty folder leaves the URI unchanged.
                            if (assetFolder != null && (!"".equals(assetFolder)))
                                fileName = assetFolder + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Posted rather than run inline, so the dialog change happens after
                            // onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Audio462610.this.showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on the next pass of the
                // main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; repeat
     * defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = submenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                mi = submenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step started by requestStoragePermissionAndSet: codes 1, 2 and 3 call
     * setAsSound for the pending row when the first result is granted. The pending action is
     * cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists refresh on return: an EXPANDED status re-expands from resources, a
     * SAVED status reloads the file with a one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ContentAds.refresh();
            PlaylistSaveStatus playlistStatus = Audio462610_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistSaveStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistSaveStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back. The scroll position is read from
     * the live view only while the info dialog is showing; otherwise the last stored value is
     * kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastInfoHtml", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio service unless bound or pending, starts and binds the cache service, and
     * registers the three local receivers, each only when not already registered. onStop undoes
     * every step, and the UI is refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The action rides on the bind intent only; bindService creates the service when
            // needed but does not deliver it to onStartCommand.
            Intent serviceIntent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null, this, AudioCacheService.class);
            // Started as well as bound, so a running download outlives the screen.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Null checks keep a receiver from being registered twice; onStop sets them back to null
        // after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, removes the receivers and drops cached views. Unbinding
     * before the next onStart is what lets that onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio462610_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting the request flag lets the next onStart bind again.
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    private int toolbarColor;

    /**
     * A title color of -1 means none and leaves the controls background unchanged; the body color
     * is passed on, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Publishes the playlist as the manager's current one, then asks the manager to save it to the
     * playlist file; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager.action.SAVE", null, this, Audio462610_PlaylistManager.class);
        intent.putExtra("com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio462610_playlist.json");
        Audio462610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Whether the playlist goes through the manager; set in onCreate and saved with the instance
     * state, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi pendingCacheConnection;
    /**
     * Name of the shared cache file the cache service is switched to when it connects.
     */
    private final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * On connect, points the cache service at the shared file. A cache already loaded under
     * another name is registered and saved before switching; one with no name switches with true;
     * with no cache loaded it switches with false. A leftover per-activity cache file, if found
     * and not current, is merged and deleted by AudioCacheLoader, then a CacheSyncTask starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            String fileName = AUDIO_CACHE_FILENAME;
            if (fileName.length() > 0) {
                if (audioCacheService.cache != null) {
                    String currentFileName = audioCacheService.currentFileName;
                    if (!fileName.equals(currentFileName)) {
                        if (currentFileName != null && currentFileName.length() > 0) {
                            AudioCacheService.registerCache(currentFileName, audioCacheService.cache);
                            audioCacheService.saveCache(currentFileName);
                            audioCacheService.switchToFile(fileName, false);
                        } else {
                            audioCacheService.switchToFile(fileName, true);
                        }
                    }
                } else {
                    audioCacheService.switchToFile(fileName, false);
                }
            }
            String invalidFileName = "Audio462610_cache.dat";
            if (invalidFileName.length() > 0) {
                // isNotFound returning false means the old file exists and still needs merging.
                if (!AudioCacheService.isNotFound(audioCacheService, invalidFileName)) {
                    fileName = audioCacheService.currentFileName;
                    if (!invalidFileName.equals(fileName)) {
                        Intent intent = new Intent(
                                audioCacheService, AudioCacheLoader.class);
                        intent.putExtra(
                                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", invalidFileName);
                        intent.putExtra(
                                "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }
                }
            }
            // A new task is started on every connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio462610.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Disconnect only updates flags; audioCacheService keeps its reference.
            cacheServiceBound = false;
            pendingCacheConnection = null;
        }
    };

    // Brings the cache states of the playlist items in line with the stored files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services from its
         * background thread.
         */
        Audio462610 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean absent;
                // Storage counts as unavailable unless it is mounted, read-write or read-only.
                absent = !android.os.Environment.MEDIA_MOUNTED.equals(state);
                if (absent) {
                    absent = !android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                }
                final boolean storage_is_unavailable = absent;
                boolean network_is_available = NetworkChecker.isAvailable();
                boolean is_current_list = false;
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    is_current_list = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, is_current_list is false, so no row is
                    // treated as playing.
                    currentItem = is_current_list ?
                            activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current_item_uri = false;
                            if (currentItem != null
                                    && item.uri != null
                                    && currentItem.uri != null) {
                                // Rows match the current track by normalized URI, ignoring case.
                                current_item_uri =
                                        AudioItem
                                                .normalizeUri(
                                                        item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri))
                                ;
                            }
                            if (
                                activity.audioCacheService.hasItem(uri)
                            ) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                // A downloaded flag without its file is cleared; e.g. a file
                                // removed from the cache folder makes the row downloadable again.
                                if (cacheItem.downloaded) {
                                    boolean item_has_file = !storage_is_unavailable
                                            && activity.hasCachedFile(cacheItem.fileName);
                                    if (!item_has_file) {
                                        activity.audioCacheService.setItemFlag(
                                                uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean item_has_file = !storage_is_unavailable
                                            && activity.hasCachedFile(cacheItem.fileName);
                                    if (item_has_file) {
                                        activity.audioCacheService
                                                .setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState =
                                    cacheItem.state;
                                // Queued downloads are re-requested only while the network is up
                                // and only for downloadable non-live items.
                                if (network_is_available
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .requestDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!is_current_list || !current_item_uri)) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING from the player, or
                            // PAUSED; a stopped player leaves its state unchanged.
                            if (is_current_list && current_item_uri) {
                                if (
                                    activity.audioService.isPlaying()
                                ) {
                                    CacheItem.CacheState playState =
                                        activity.audioService
                                                    .isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(uri,
                                            playState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState playState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(uri,
                                            playState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (
                                activity.audioCacheService.hasItem(uri)
                            ) {
                                    CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                    if (cacheItem.downloaded) {
                                        boolean item_has_file = !storage_is_unavailable
                                                && activity.hasCachedFile(cacheItem.fileName);
                                        if (!item_has_file) {
                                            activity.audioCacheService.setItemFlag(
                                                    uri, false);
                                            changed = true;
                                        }
                                    }
                                    else if (cacheItem.state
                                            == CacheItem.CacheState.DOWNLOADED) {
                                        boolean item_has_file = !storage_is_unavailable
                                                && activity.hasCachedFile(cacheItem.fileName);
                                        if (item_has_file) {
                                            activity.audioCacheService
                                                    .setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService
                                                    .setItemStatus(uri,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list repaints only for a finished run that changed
            // something.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * On connect, refreshes the UI and starts the blink for a paused session on this list. If the
     * service holds the same list, the activity adopts the service's object so both share one
     * list; if the service holds none or an empty one, it receives this list. The one-time
     * autoplay decision follows.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaylistInService() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startPausedBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist srvList = audioService.getPlaylist();
                if (srvList != null && srvList.size() != 0) {
                    if (playlist.isSameAs(srvList)) {
                        // Sharing the object means index changes made by the service show up in
                        // the list without copying.
                        playlist = srvList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay happens at most once per launch. An explicit AutoPlayTrack index wins
                // over autoPlayOnStart, and both are cleared here so refreshPlaylistView does not
                // start playback a second time. As there, it starts only when the service is
                // stopped, or paused on a different list.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (idle) playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Hands the given playlist to the audio service, keeping the track the service is playing selected.
    private void transferState(Playlist list) {
        if (audioService != null && list != null) {
            Playlist srvList = audioService.getPlaylist();
            if (srvList != null) {
                // If the current list differs field by field from the service's list, the new list
                // is handed over only when isSameAs calls it the same; otherwise the method
                // returns and the service keeps its own list.
                Playlist.prepare();
                Playlist current = playlist;
                boolean same = true;
                if (current != srvList) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(srvList.title, current.title) ||
                                !ObjectUtils.equal(srvList.id, current.id) ||
                                !ObjectUtils.equal(srvList.className, current.className) ||
                                !ObjectUtils.equal(srvList.assetFolder, current.assetFolder) ||
                                !ObjectUtils.equal(srvList.shuffleMode, current.shuffleMode) ||
                                !ObjectUtils.equal(srvList.sourceType, current.sourceType) ||
                                !ObjectUtils.equal(srvList.repeatMode, current.repeatMode) ||
                                !ObjectUtils.equal(srvList.expanderState, current.expanderState) ||
                                !ObjectUtils.equal(srvList.items, current.items) ||
                                !ObjectUtils.equal(srvList.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!srvList.isSameAs(list)) {
                        return;
                    }
                    int currentIndex = srvList.getCurrentIndex();
                    // The service index is trusted only if it points at the item playing;
                    // otherwise the playing item is searched by equals, then by URI ignoring case.
                    // E.g. the playing "b.mp3" at row 2 of the new list gives index 2.
                    if (currentIndex == -1 || !AudioItem.isSame(srvList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (nowPlaying != null) {
                            if (list.items != null) {
                                for (int i = 0, size = list.items.size(); i < size; i++) {
                                    if (nowPlaying.equals(list.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                String uri = nowPlaying.uri;
                                if (list.items != null && uri != null) {
                                    for (int i = 0, size = list.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(list.items.get(i).uri)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The index is applied only when valid, so a not-found -1 leaves the list's
                    // own index.
                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }
                // The new list also records the player's state.
                list.playerState = audioService.getState();
            }
            // A service with no list, or one matching the new list, always receives it.
            audioService.setPlaylist(list);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows the player in one of two modes. When the service holds this list the seek bar is
     * enabled, and for a prepared track it gets duration, title, position, total time and the
     * progress poller. Otherwise everything resets to 0:00, the no_track title and a repainted
     * list.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistInService()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists,
                    // or it reads no_track, so an error message set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list;
                        // progress set by code is ignored.
                        if (fromUser && audioService != null) {
                            if (isPlaylistInService()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopPausedBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With no elapsed-time view yet, nothing is stopped. Otherwise the blink stops and the time is
     * made visible, since a tick may have left it hidden.
     */
    private void stopPausedBlink() {
        if (blinker == null) {
            return;
        }

        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
