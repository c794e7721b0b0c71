package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio462610_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions use this prefix, while extra keys use a different one. Senders and
	 * receivers must use these exact strings.
	 */
	private static final String ACTION_PREFIX =
									"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610." +
									"PlaylistManager.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Actions this service can perform asynchronously
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// This service sends these broadcast intents in response to its actions
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = 
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";

	// Name of the shared preferences file holding the last status
	private static final String PREFS_NAME =
			"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.Audio462610.PlaylistManager";
	
	/**
	 * This is static so the playlist outlives each service instance, since the IntentService stops
	 * when its queue empties, and so the static accessors can reach it.
	 */
	private static Playlist currentPlaylist;

	// Set when a cancel request arrives, so that an operation in progress can stop:
	private volatile boolean cancelled ;

	private volatile PlaylistSaveStatus status = PlaylistSaveStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;
	
	// A broadcast manager for the broadcast actions that this service sends to
	// other parts of the application:
	private LocalBroadcastManager broadcaster;

	public Audio462610_PlaylistManager() {
		// This name is given to the IntentService worker thread.
		super("Audio462610_PlaylistManager");
	}
	
	/**
	 * Create an intent that will cause this service to load a playlist from the specified file
	 * in the background.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes the intent reach only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio462610_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// A maximum age of zero disables the staleness check:
		long maxAgeMS = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMS);

		return intent;

	}

	/**
	 * Load a Playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				// The time is taken before loading, so the age is measured from when the request
				// was handled, not from when reading ended.
				long currentTimeMS = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !Playlist.PlaylistLoader.LoaderState.FAILED.equals(loader.state)) {
					long ageMS = currentTimeMS - loader.createdTimeMillis;

					// Only a positive maximum age makes a playlist stale
					if (maxAgeMS > 0L && (ageMS < 0L || ageMS > maxAgeMS)) {
						updateStatus(PlaylistSaveStatus.STALE);
						return playlist;
					}

					playlist =
						new Playlist(loader, this);
					
					updateStatus(PlaylistSaveStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
		        }
			} catch (FileNotFoundException notFound) {
				updateStatus(PlaylistSaveStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistSaveStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The status is kept in memory for broadcasts and persisted for the static readStatus checks,
	 * which may run in other components. The commit is synchronous on the worker thread.
	 */
	private void updateStatus(PlaylistSaveStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}
	
	static PlaylistSaveStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistSaveStatus status = PlaylistSaveStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException when the stored text is not a constant
				// name, so renaming a PlaylistSaveStatus constant breaks statuses already saved on
				// the device.
				status =
						PlaylistSaveStatus.valueOf(
								prefs.getString("STATUS",
										PlaylistSaveStatus.UNKNOWN.name()));
			}

		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the Playlist that the currentPlaylist field should refer to.
	 *
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio462610_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to the specified file.
	 * <p>
	 * If the save fails, broadcast a ERROR_SAVING status to any interested broadcast receivers.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistSaveStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				
				updateStatus(PlaylistSaveStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		updateStatus(PlaylistSaveStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Creates an Intent for broadcasting the result of "saving" a playlist:
		Intent broadcastPlaylistSavedIntent = new Intent();

		broadcastPlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);

		broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastPlaylistSavedIntent.putExtra(
				EXTRA_FILENAME, filename);

		// Broadcast via the local broadcaster
		broadcaster.sendBroadcast(broadcastPlaylistSavedIntent);
	}

	private void putStatusPref(String key, PlaylistSaveStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Creates an Intent for broadcasting the error that occurred during the prior action:
		Intent broadcastErrorIntent = new Intent();

		broadcastErrorIntent.setAction(BROADCAST_ERROR);

		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastErrorIntent.putExtra(
				EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastErrorIntent.putExtra(
					EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastErrorIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastErrorIntent);
	}

	/**
	 * @return the current playlist used by this service (could be null)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistSaveStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistSaveStatus status = readStatus(contextWrapper);
		return status == PlaylistSaveStatus.LOADING || status == PlaylistSaveStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistSaveStatus status = readStatus(contextWrapper);
		return status == PlaylistSaveStatus.SAVING || status == PlaylistSaveStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		/*
		 * Get a local broadcast manager instance to broadcast intents to the
		 * View
		 */
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is left as it is, so that save is not marked
		// cancelled.
		if ((status != PlaylistSaveStatus.SAVING) && loader != null) {
			if (Playlist.PlaylistLoader.LoaderState.PENDING.equals(loader.state) ||
				Playlist.PlaylistLoader.LoaderState.RUNNING.equals(loader.state)) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			// Only an expansion that is pending or running is cancelled.
			if (Playlist.PlaylistBuilder.ExpanderState.PENDING.equals(expander.state) ||
				Playlist.PlaylistBuilder.ExpanderState.RUNNING.equals(expander.state)) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistSaveStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets a one day limit. createLoadIntent always sends 0,
				// which disables the check.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistSaveStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMS);

				// Cancellation takes precedence, even when loadPlaylist has already produced a
				// playlist.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					updateStatus(PlaylistSaveStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// Creates an Intent for broadcasting the playlist
					if (playlist != null) {
						Intent broadcastLoadedPlaylistIntent = new Intent();

						broadcastLoadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);

						broadcastLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The static field is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
		
						broadcastLoadedPlaylistIntent.putExtra(
								EXTRA_FILENAME, filename);
		
						broadcastLoadedPlaylistIntent.putExtra(
								EXTRA_PLAYLIST_ID,
									playlist.id);
		
						// Broadcasts the playlist via the local broadcaster:
						broadcaster.sendBroadcast(broadcastLoadedPlaylistIntent);
					}
				}
				else {
					Intent broadcastPlaylistNotLoadedIntent = new Intent();

					broadcastPlaylistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

					broadcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			
					broadcastPlaylistNotLoadedIntent.putExtra(
							EXTRA_STATUS, status.name());

					broadcastPlaylistNotLoadedIntent.putExtra(
							EXTRA_FILENAME,
							filename);
	
					// Broadcasts the result via the local broadcaster:
					broadcaster.sendBroadcast(broadcastPlaylistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistSaveStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// This takes a local copy so the whole expansion works on one playlist, even if
				// setCurrentPlaylist replaces the static field meanwhile.
				final Playlist currentPlaylist = Audio462610_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					
					// A missing extra gives 0, which is not a resource id. getStringArray then
					// throws Resources.NotFoundException, so senders must supply all four array
					// ids.
					final int filesResId = intent.getIntExtra(
												EXTRA_FILES_RES_ID, 0);
									
					final int titlesResId = intent.getIntExtra(
												EXTRA_TITLES_RES_ID, 0);
									
					final int descriptionsResId = intent.getIntExtra(
													EXTRA_DESCRIPTIONS_RES_ID, 0);
									
					final int trackTypesResId = intent.getIntExtra(
													EXTRA_TRACK_TYPES_RES_ID, 0);
									
					// Whether to save the expanded playlist to this file afterwards:
					final String filename = intent.getStringExtra(
											EXTRA_FILENAME);
							
					// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
					// for it.
					final boolean saveAfterExpanding = intent.getBooleanExtra(
												EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(filename));
				
					// A cancel that arrived before this point skips building the expander.
					if (cancelled) {
						updateStatus(PlaylistSaveStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(currentPlaylistId, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.sortOrder = currentPlaylist.sortOrder;
								expander.options = currentPlaylist.options;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
			
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistSaveStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						updateStatus(PlaylistSaveStatus.EXPANDED);

						// The service is handed the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							// Creates an Intent for broadcasting the expanded playlist,
							// which also becomes the current playlist:
					    	Intent broadcastExpandedPlaylistIntent = new Intent();
			   
					    	broadcastExpandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							    
					    	broadcastExpandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    
					    	// The replacement happens before the broadcast, so receivers reading
					    	// getCurrentPlaylist get the expanded playlist.
					    	Audio462610_PlaylistManager.currentPlaylist = expandedPlaylist;

					    	broadcastExpandedPlaylistIntent.putExtra(
					    			EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							    
			            	// Broadcasts the Intent via the local broadcaster:
			            	broadcaster.sendBroadcast(broadcastExpandedPlaylistIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistSaveStatus.ERROR_EXPANDING);
						
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					updateStatus(PlaylistSaveStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid and otherwise
				// replaces it with ERROR_SAVING.
				updateStatus(PlaylistSaveStatus.SAVING);
				
				savePlaylist(Audio462610_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel is handled here rather than in onHandleIntent because this runs on the main
			// thread as soon as the intent arrives. In onHandleIntent it would wait in the worker
			// queue until the running load or expansion had finished.
			cancelled = true;
			
			// Stop any load or expansion in progress:
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service destroys the IntentService worker looper, so intents still
			// queued behind the current one are dropped.
			stopSelf();
		}
		
		// The cancel intent is still queued to the worker, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
