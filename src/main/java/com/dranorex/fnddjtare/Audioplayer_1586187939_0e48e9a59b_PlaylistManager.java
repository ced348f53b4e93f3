/*
 * Runs playlist loading, expansion and saving as queued intents on an IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in private preferences, so the static
 * queries can read progress without a service instance. Each step reports its outcome as a local
 * broadcast carrying the filename, playlist id or status name. A successful load or expansion
 * replaces a static current playlist, which expansion and saving then read. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the volatile cancelled field, store and
 * builder that the worker checks.
 */
package com.dranorex.fnddjtare;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586187939_0e48e9a59b_PlaylistManager extends IntentService {
	private static final String TAG = "Audioplayer_1586187939_0e48e9a59b_PlaylistManager";
	
	/**
	 * Shared prefix of the action strings and, through BROADCAST_PREFIX, of every broadcast
	 * action; getActionPrefix returns it.
	 */
	public static final String ACTION_PREFIX = 
			"com.dranorex.fnddjtare.Audioplayer_1586187939_0e48e9a59b.PlaylistManager.";

	/**
	 * Private preferences file that putStatus writes and readStatus reads; the only key written is
	 * STATUS_KEY.
	 */
	private static final String PREFS_NAME =
			"com.dranorex.fnddjtare.Audioplayer_1586187939_0e48e9a59b.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.dranorex.fnddjtare.PlaylistManager.extra.";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives any one service instance; a successful load or expansion replaces it,
	 * and save and expand read it.
	 */
	private static Playlist currentPlaylist = null;
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";;
	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast"; 
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Cached in onCreate; every broadcast method uses it, so none of them may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Set only by a cancel intent in onStartCommand; nothing here resets it, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Current status of the playlist operation. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1586187939_0e48e9a59b_PlaylistManager() {
		super(TAG);
	}
	
	/**
	 * Builds a load intent for this service; the zero max age makes loadPlaylist accept a file of
	 * any age, while an intent without the extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1586187939_0e48e9a59b_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Reads the file through a new PlaylistStore and returns the playlist only when its status
	 * becomes FRESH; the store is kept in the field so cancellation can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		playlistStore = new Playlist.PlaylistStore();
		
		if (playlistStore != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				final long currentTimeMillis = System.currentTimeMillis(); 
				
				playlistStore.load(this, filename);
				
				// A cancelled or failed read leaves the result null. A cancelled one does not touch
				// the status, so it stays at LOADING; a failed one is ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Example: with the 86400000 ms default and a timestamp 25 hours old, the age
					// is 90000000 ms, over the limit, so the status is STALE; a timestamp in the
					// future gives a negative age and is STALE too.
					long fileAgeMillis = currentTimeMillis - playlistStore.timestamp;
					
					// Only reject if the file is older than the max age setting, or its age is negative (invalid).
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.getPlaylist(this);
					    
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told of the new playlist here, before the static current
						// playlist is set and the broadcast goes out.
						AudioService.onPlaylistLoaded(result);
					}

				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted status; UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (sp != null && sp.contains(STATUS_KEY)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	/**
	 * Retrieves a prefix for this class's action and broadcast strings.
	 * @return The <code>String</code> prefix for this class's actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a new PlaylistStore and ends in SAVED with a saved broadcast, or
	 * ERROR_SAVING with an error broadcast; an IOException is printed, not rethrown.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		// A null playlist or a null or empty filename skips the write and falls through to the
		// error path.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistStore(playlist);
			
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
				
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	
	}



	/**
	 * The field feeds broadcastError and the not-loaded broadcast in this instance; the preference
	 * lets the static status queries see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(i);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null) {
				spe.putString(key, status.name());
				// commit writes synchronously, so the worker thread does not continue until the
				// status is stored.
				spe.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers must set the failing status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// cache broadcast manager:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Asks a running store read or write to cancel, except while the status is SAVING.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
		}
		
		if (playlistBuilder != null &&
				(playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see IntentService#onHandleIntent(Intent)
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();
			
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				
				final long maxAgeMillis = i.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
								
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked after the read and wins even when a playlist was
					// returned; that playlist is then dropped with a CANCELLED_LOADING error
					// broadcast.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Notify receivers that the playlist was loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast, so a receiver calling getCurrentPlaylist sees
						// the new playlist.
						setCurrentPlaylist(playlist);
						
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            
						broadcastManager.sendBroadcast(broadcastIntent);
							
					} else {
						// Notify receivers that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Here the status is STALE, NOT_FOUND or ERROR_LOADING (a failed read
			            // included), or still LOADING after a cancelled read.
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
								
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before any work, so isExpanding and the other queries report
				// it during the build.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					Playlist expandedPlaylist = null;
					
					// A missing resource ID extra stays 0, which is not a valid resource ID, so
					// getStringArray below throws Resources.NotFoundException for it.
					final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = i.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename) &&
							i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					// A cancel that arrived before the build ends the intent here without creating
					// a builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(
									basePlaylist.id,
									basePlaylist.title
									);
							
							if (playlistBuilder != null) {
		                        String[] mediaFiles = resources.getStringArray(filesResId);
		                        String[] mediaTitles = resources.getStringArray(titlesResId);
		                        String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
		                        String[] trackTypes = resources.getStringArray(trackTypesResId);
								
		                        // The expanded playlist keeps the base playlist's id, title,
		                        // author, cover art, description and category; only the tracks
		                        // come from the resources.
		                        playlistBuilder.author = basePlaylist.author;
		                        playlistBuilder.coverArt = basePlaylist.coverArt;
		                        playlistBuilder.description = basePlaylist.description;
		                        playlistBuilder.category = basePlaylist.category;
		                        
		                        expandedPlaylist = playlistBuilder
								.addTracks(
										mediaFiles,
										mediaTitles,
										mediaDescriptions,
										trackTypes
								).build();
							}
						}
					}
					
					// A cancel during the build wins over any playlist the builder returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(basePlaylist);
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast so receivers read the expanded playlist.
						setCurrentPlaylist(expandedPlaylist);
						
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);

						// Saving runs after the expanded broadcast, and savePlaylist then moves
						// the status from EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error carries only
					// the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// No work to do here
			}
		}
	}	
	
	/* (non-Javadoc)
	 * @see Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		
		if (i != null) {
			final String action = i.getAction();
			
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time and would reach it only after the current work ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(i, flags, startId);
	}
	
}
