package com.dranorex.fnddjtare;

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
 * Loads, expands and saves a {@link Playlist} in the background and reports the outcome through local broadcasts.
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {
	// Clients can use this Action to instruct PlaylistManager to load a Playlist. Required Intent Parameters:
	// * PlaylistManager.EXTRA_FILENAME			-- the filename of the Playlist.
	// Optional Intent Parameters:
	// * PlaylistManager.EXTRA_MAX_AGE_MILLISECS	-- maximum age of Playlist data in milliseconds--defaults to one day.
	private static final String ACTION_LOAD		= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.action.LOAD";
	// Clients can use this Action to instruct PlaylistManager to expand the Playlist loaded earlier. Intent Parameters:
	// * PlaylistManager.EXTRA_FILES_RES_ID			-- the resource ID of the array containing the files for the Playlist Entries.
	// * PlaylistManager.EXTRA_TITLES_RES_ID		-- the resource ID of the array containing the titles for the Playlist Entries.
	// * PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID	-- the resource ID of the array containing the descriptions for the Playlist Entries.
	// * PlaylistManager.EXTRA_TRACK_TYPES_RES_ID	-- the resource ID of the array containing the Track Types for the Playlist Entries.
	// * PlaylistManager.EXTRA_FILENAME				-- the output filename if the expanded Playlist is to be saved.
	// * PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING	-- whether to save the expanded Playlist.
	// The result is either the BROADCAST_PLAYLIST_EXPANDED Broadcast or the BROADCAST_ERROR Broadcast.
	// A Playlist cannot be expanded if it wasn't loaded before.  
	private static final String ACTION_EXPAND			= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.action.EXPAND";
	// Clients use this Action to instruct PlaylistManager to save the currently-loaded Playlist. Required Intent Parameters:
	// * PlaylistManager.EXTRA_FILENAME	-- the output filename of the Playlist.
	private static final String ACTION_SAVE		= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.action.SAVE";
	// Clients use this Action to instruct PlaylistManager to cancel loading, expanding or saving a Playlist. This has no Parameters.
	private static final String ACTION_CANCEL	= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.action.CANCEL";
	
	// The filename of the Playlist loaded or to save. STRING valued.
	/* package */	static final String EXTRA_FILENAME						= "com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME";
	// The maximum age of the Playlist data in milliseconds. LONG valued.
	private static final String EXTRA_MAX_AGE_MILLISECS						= "com.dranorex.fnddjtare.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// EXTRA used to indicate the PlaylistStatus for the NOT_LOADED and ERROR Broadcasts. This is a NAME of a PlaylistStatus.
	/* package */	static final String EXTRA_STATUS						= "com.dranorex.fnddjtare.PlaylistManager.extra.STATUS";
	// The PlaylistID of the Playlist concerned. STRING valued.
	/* package */	static final String EXTRA_PLAYLIST_ID					= "com.dranorex.fnddjtare.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Every resource ID below defaults to 0 when absent, so EXPAND needs all four set;
	 * getStringArray(0) throws Resources.NotFoundException.
	 */
	private static final String EXTRA_FILES_RES_ID							= "com.dranorex.fnddjtare.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID					= "com.dranorex.fnddjtare.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID					= "com.dranorex.fnddjtare.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID							= "com.dranorex.fnddjtare.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING					= "com.dranorex.fnddjtare.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Notification that the currently-loaded Playlist has been expanded. Extra: the PlaylistID of the Playlist expanded.
	/* package */	static final String BROADCAST_PLAYLIST_EXPANDED			= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Notification that the currently-loaded Playlist has been saved. Extra: the filename of the Playlist saved.
	/* package */	static final String BROADCAST_PLAYLIST_SAVED			= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Reply Broadcast to ACTION_LOAD that the Playlist was not loaded. The filename of the Playlist and the PlaylistStatus
	// are both Extras.
	/* package */	static final String BROADCAST_PLAYLIST_NOT_LOADED		= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Reply Broadcast to ACTION_LOAD that the Playlist was loaded. Extras: the filename and the PlaylistID of the Playlist loaded.
	/* package */	static final String BROADCAST_PLAYLIST_LOADED			= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Broadcast that an error occurred or an operation was cancelled.
	/* package */	static final String BROADCAST_ERROR					= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.broadcast.ERROR";
	
	// Name of the SharedPreferences holding the last PlaylistStatus.
	private static final String PREFS_NAME						= "com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager";
	/**
	 * Key under which setStatus stores a PlaylistStatus name for readStatus to parse back.
	 */
	private static final String STATUS_PREF						= "STATUS";
	
	// Reads and writes Playlist files.
	private volatile Playlist.PlaylistStore					mStore;
	// Builds an expanded Playlist from resource arrays.
	private volatile Playlist.PlaylistBuilder				mBuilder;
	
	/* package */	static private Playlist	mCurrentPlaylist;
	/* package */	private volatile boolean				mCancelled;
	/* package */	private volatile PlaylistStatus	mStatus					= PlaylistStatus.UNKNOWN;
	
	/* package */	private LocalBroadcastManager mBroadcaster;
	
	///// Methods /////
	public Audioplayer_Service_PlaylistManager() {
		// Name of the IntentService worker thread that runs onHandleIntent one Intent at a time.
		super("Audioplayer_1586187938_0b874a3f28_PlaylistManager");
	}
	
	/* package */	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent loadIntent = new Intent(ACTION_LOAD,
				null, context, Audioplayer_Service_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any complete stored
		// playlist loads however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return(loadIntent);
	}
	
	/**
	 * Returns null unless the store loaded completely and the data is fresh. When the store failed
	 * the status is ERROR_LOADING; when it was cancelled, the caller reports a cancelled load.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeInMs) {
		Playlist loadedPlaylist	= null;
		//
		mStore = new Playlist.PlaylistStore();
		//
		if (mStore == null) {
			return(loadedPlaylist);
		}
		//
		try {
			final long now = System.currentTimeMillis();
			mStore.load(this, playlistFilename);
			if (!mStore.isCancelled() && !mStore.isFailed()) {
				// Example: max age 86,400,000 ms (one day) and timestamp two days ago gives dataAge
				// 172,800,000, so STALE. A timestamp in the future gives a negative age, which also
				// counts as STALE.
				final long dataAge = now - mStore.timestamp;
				if (maxAgeInMs > 0L && (dataAge < 0L || dataAge > maxAgeInMs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// FRESH is set before onHandleIntent sends PLAYLIST_LOADED, so listeners that
					// read the stored status see it.
					loadedPlaylist = mStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} else if (mStore.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			// This catch must stay above IOException. FileNotFoundException is a subclass, so the
			// reverse order would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return(loadedPlaylist);
	}

	
	/* package */	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}
	
	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names, not the EXTRA_ names.
	 */
	public static String getPrefix() {
		return("com.dranorex.fnddjtare.Audioplayer_1586187938_0b874a3f28.PlaylistManager.");
	}
	
	/**
	 * The static playlist that EXPAND and SAVE work on, shared by every instance of this service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		mCurrentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast.
	 * Success gives SAVED plus PLAYLIST_SAVED.
	 */
	private void savePlaylist(
			final Playlist playlist,
			final String playlistFilename)
	{
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		mStore = new Playlist.PlaylistStore(playlist);
		
		if (mStore == null) {
			return;
		}
		try {
			mStore.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
			// Returning here keeps the success path from falling through to the ERROR_SAVING
			// below.
			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	/**
	 * Each status is persisted so the static is... checks reflect the last step, even across
	 * service instances. A status written before the process ended stays until the next setStatus.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		mStatus = newStatus;
		putStatusPref(STATUS_PREF, newStatus);
	}
	
	private void broadcastPlaylistSaved(final String playlistFilename) {
		final Intent playlistSaved = new Intent();
		
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, playlistFilename);
		mBroadcaster.sendBroadcast(playlistSaved);
	}
	
	private void putStatusPref(String pref, PlaylistStatus status) {
		final SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(pref, status.name());
				// commit() writes synchronously. That is acceptable here because statuses are set
				// on the worker thread or during lifecycle calls.
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Takes the status from mStatus, so call setStatus first. Filename and ID are added only when
	 * non-null.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent error = new Intent();
		
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, mStatus.name());
		if (playlistFilename != null) {
			error.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcaster.sendBroadcast(error);
	}
	
	/* package */	static Playlist getCurrentPlaylist() {
		return(mCurrentPlaylist);
	}
	
	/* package */	static boolean isExpanding(final ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/* package */	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus lastPlaylistStatus = readStatus(context);
		return(lastPlaylistStatus == PlaylistStatus.LOADING || lastPlaylistStatus == PlaylistStatus.EXPANDING);
	}
	
	/* package */	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus lastPlaylistStatus = readStatus(context);
		return(lastPlaylistStatus == PlaylistStatus.SAVING || lastPlaylistStatus == PlaylistStatus.EXPANDING);
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through mBroadcaster, so it must be set before any Intent is
		// handled.
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a running PlaylistStore (unless saving) and a running PlaylistBuilder.
	 */
	/* ^ */	@Override
	public void onDestroy() {
		// Saving is not cancelled
		if (mStatus != PlaylistStatus.SAVING) {
			// A store is cancelled on destruction only outside SAVING, so a save in progress can
			// finish writing.
			if (mStore != null && (mStore.isLoading() || mStore.isSaving())) {
				mStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
		}
		if (mBuilder != null && (mBuilder.isRunning() || mBuilder.isPending())) {
			mBuilder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Switches on the Action of the Intent: Actions are Playlist operations and Extras their parameters.
	 */
	/* ^ */	@Override
	protected void onHandleIntent(final Intent playlistOperationIntent) {
		if (playlistOperationIntent == null) {
			return;
		}
		final String playlistOperationAction = playlistOperationIntent.getAction();
		
		if (ACTION_LOAD.equals(playlistOperationAction)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = playlistOperationIntent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, data older than one day counts as STALE. createLoadIntent
			// always passes 0, which turns the check off.
			final long maxAge = playlistOperationIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			
			// Checked after loadPlaylist returns, so a cancel that arrives during the load
			// discards the result.
			if (mCancelled || (mStore != null && mStore.isCancelled()) || (mBuilder != null && mBuilder.isCancelled())) {
				// Loading was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (loadedPlaylist != null) {
				final Intent fullIntent = new Intent();
				
				fullIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				fullIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Set before the broadcast so receivers calling getCurrentPlaylist get the new
				// playlist.
				mCurrentPlaylist = loadedPlaylist;
				
				fullIntent.putExtra(EXTRA_FILENAME, filename);
				fullIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				
				mBroadcaster.sendBroadcast(fullIntent);
			} else {
				// Covers STALE, NOT_FOUND and ERROR_LOADING, the last also when the store reported
				// a failure.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				mBroadcaster.sendBroadcast(notLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(playlistOperationAction)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy of the static playlist, so the rest of EXPAND works on one playlist even
			// if setCurrentPlaylist runs meanwhile.
			final Playlist currentPlaylistEnt = mCurrentPlaylist;
			if (currentPlaylistEnt == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String originalPlaylistId = currentPlaylistEnt.id;
			final int filesResId = playlistOperationIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int descsResId = playlistOperationIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int titlesResId = playlistOperationIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int trackTypesResId = playlistOperationIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = playlistOperationIntent.getStringExtra(EXTRA_FILENAME);
			// True only when SAVE_AFTER_EXPANDING is true and the filename is not empty. A null
			// filename still yields true, and savePlaylist then ends in ERROR_SAVING.
			final boolean shouldSave = "".equals(saveFilename) || !playlistOperationIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? false : true;
			Playlist expandedPlaylist = null;
			
			if (mCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistEnt.id);
				return;
			} else {
				if (currentPlaylistEnt != null) {
					final Resources resources = getResources();
					
					if (resources != null) {
						// The builder starts from the current playlist's ID and title, and its
						// description, cover art, author and category are copied across.
						mBuilder = new Playlist.PlaylistBuilder(currentPlaylistEnt.id, currentPlaylistEnt.title);
						if (mBuilder != null) {
							String[] files = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId),
									descs = resources.getStringArray(descsResId), trackTypes = resources.getStringArray(trackTypesResId);
							
							mBuilder.description = currentPlaylistEnt.description;
							mBuilder.coverArt = currentPlaylistEnt.coverArt;
							mBuilder.author = currentPlaylistEnt.author;
							mBuilder.category = currentPlaylistEnt.category;
							
							expandedPlaylist = mBuilder.addTracks(files, titles, descs, trackTypes).build();
						}
					}
				}
			}
			
			// Cancellation is checked before the result, so a playlist built after a cancel is
			// dropped.
			if (mBuilder != null && mBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Order: release the old playlist, replace mCurrentPlaylist, broadcast EXPANDED,
				// then save. A save sends its own SAVED or ERROR broadcast after EXPANDED.
				AudioService.onPlaylistExpanded(currentPlaylistEnt);
				final Intent fullIntent = new Intent();
				
				fullIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				fullIntent.addCategory(Intent.CATEGORY_DEFAULT);
				mCurrentPlaylist = expandedPlaylist;
				fullIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				mBroadcaster.sendBroadcast(fullIntent);
				if (shouldSave) {
					savePlaylist(expandedPlaylist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(playlistOperationAction)) {
			// With no current playlist, savePlaylist turns this SAVING into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(mCurrentPlaylist, playlistOperationIntent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(playlistOperationAction)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	
	/** {@inheritDoc} */
	/* ^ */	@Override
	public int onStartCommand(final Intent cancelIntent, final int flags, final int startID) {
		// onStartCommand runs on the main thread before the Intent is queued, so CANCEL takes
		// effect while the worker is still busy.
		if (cancelIntent != null && ACTION_CANCEL.equals(cancelIntent.getAction())) {
			mCancelled = true;
			if (mStore != null) {
				mStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL; 
			}
			if (mBuilder != null) {
				mBuilder.cancel();
			}
			// stopSelf() without a start ID stops the service even with Intents still queued.
			stopSelf();
		}
		// CANCEL is still queued and reaches onHandleIntent, where it does nothing.
		return(super.onStartCommand(cancelIntent, flags, startID));
	}
}
