/*
 * Runs playlist loading, saving and expansion one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change goes both into a
 * volatile field and into SharedPreferences, so the static helpers can query the latest status
 * from other components. The current playlist sits in a static field shared with callers: a
 * successful load or expand replaces it, while save and expand read it. Cancellation arrives
 * through onStartCommand on the main thread, before the intent is queued, so it can reach a
 * request the worker is already handling. onDestroy cancels remaining work, but leaves a save in
 * progress alone.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586187936_aba632eac7_PlaylistManager extends IntentService {
    /**
     * PACKAGE is the prefix for every action and broadcast name and is also the SharedPreferences
     * file name; getPackagePrefix adds the trailing dot so callers can match names built from it.
     */
    private static final String PACKAGE = "com.dranorex.fnddjtare.Audioplayer_1586187936_aba632eac7.PlaylistManager";
    public static String getPackagePrefix() { return PACKAGE + "."; }
    
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";

    private static final String STATUS_PERSIST_KEY = "STATUS";
    static final String STATUS_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.STATUS";
    
    private static final String FILENAME_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String PLAYLIST_LOADED_BROADCAST = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = PACKAGE + ".broadcast.ERROR";
    
    /**
     * 1000*60*60*24 = 86,400,000, which fits in int arithmetic before being widened to long; it is
     * the default maximum age when a load intent carries no age extra.
     */
    private static final long MILLISECS_IN_DAY = 1000 * 60 * 60 * 24;

    /**
     * Mirrors the last setStatus call; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager m_broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean m_cancelled;
    /**
     * Replaced by each load and each save, and exposed here so onStartCommand and onDestroy can
     * switch it to CancelMode.CANCEL.
     */
    private volatile Playlist.PlaylistStore m_loader;
    /**
     * Holds the builder of the latest expand request so that onStartCommand and onDestroy can
     * cancel it while it runs.
     */
    private volatile Playlist.PlaylistBuilder m_expander;
    /**
     * Static, so it outlives any one service instance and can be read or set from outside through
     * the package-level accessors.
     */
    private static Playlist m_currentPlaylist = null;

    /** Utilities public to package. */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an intent that asks this service to load the playlist.
        Intent intent = new Intent(ACTION_LOAD, null,
            context,
            Audioplayer_1586187936_aba632eac7_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, filename);
        // An age of 0 turns off the staleness check in loadPlaylist (which needs maxAgeMilliSecs >
        // 0), so loads started with this intent accept a file of any age instead of the one-day
        // default.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Uses the status persisted in SharedPreferences by the worker
        // thread, so the latest reported status is seen.
        boolean result = getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        return result;
    }
    
    /**
     * True while the persisted status is LOADING or EXPANDING, for example between the start of a
     * load request and its result.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        boolean result = status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
        return result;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Uses the status persisted in SharedPreferences by the worker
        // thread, so the latest reported status is seen.
        PlaylistStatus status = getStoredStatus(contextWrapper);
        boolean result = status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // Reads the same preferences file that storeStatus writes to, so it sees the last status
        // committed by the worker thread.
        SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGE,
            Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_PERSIST_KEY)) {
                String name = sp.getString(STATUS_PERSIST_KEY,
                        PlaylistStatus.UNKNOWN.name());
                // For example, a stored "SAVED" maps back to PlaylistStatus.SAVED.
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds or setCurrentPlaylist is called.
        return m_currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        m_currentPlaylist = currentPlaylist;
    }

    /**
     * Constructor, required by lifecycle.
     */
    public Audioplayer_1586187936_aba632eac7_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audioplayer_1586187936_aba632eac7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every branch of onHandleIntent broadcasts, so the manager must exist before the first
        // intent is handled.
        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // When the status is SAVING the store is not cancelled; in any other status, a store still
        // loading or saving is switched to CancelMode.CANCEL.
        if (m_status != PlaylistStatus.SAVING) {
            if (m_loader != null && (m_loader.isLoading()
                || m_loader.isSaving())) {
                m_loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }
        }
        // An expand builder that is pending or running is cancelled whatever the status.
        if (m_expander != null && (m_expander.isPending()
            || m_expander.isRunning())) {
            m_expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a bad filename overwrites it
                // with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Falls back to one day when the intent has no age extra; createLoadIntent always
                // passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra(
                    MAX_AGE_MILLISECS_EXTRA,
                    MILLISECS_IN_DAY);
                Playlist playlist = null;
                // A null or empty filename fails without touching the store; broadcastError then
                // leaves out the filename extra when it is null.
                if (filename == null
                    || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename,
                            maxAgeMilliSecs);
                    // Cancellation by onStartCommand, by the store or by the builder takes
                    // priority over the load result, even when a playlist was returned.
                    if (m_cancelled
                        || (m_loader != null && m_loader.isCancelled())
                        || (m_expander != null && m_expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The status extra tells receivers the reason loadPlaylist recorded, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                        broadcastIntent.putExtra(STATUS_EXTRA,
                            m_status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA,
                            filename);
                        
                        m_broadcastManager.sendBroadcast(broadcastIntent);                    
                    }
                    else {
                        // Also makes the loaded playlist the current one before the broadcast goes
                        // out.
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(
                    getCurrentPlaylist(),
                    intent.getStringExtra(FILENAME_EXTRA));
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    // The id is captured here for the error broadcasts sent after the build.
                    final String playlistId = basePlaylist.id;
    
                    final int filesResId = intent.getIntExtra(
                        FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(
                        TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        TRACK_TYPES_RES_ID_EXTRA, 0);
    
                    final String filename = intent
                        .getStringExtra(FILENAME_EXTRA);
                    // Saving after expansion needs the flag and a filename other than ""; for
                    // example, filename "" gives false whatever the flag, while a null filename
                    // passes here but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                            false);
    
                    // A cancel that arrived before this point stops the request before any builder
                    // is made, and returns at once.
                    if (m_cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the base playlist's id and title, copies its
                            // author, cover art, description and category, then adds tracks from
                            // four parallel string-array resources.
                            m_expander = new Playlist.PlaylistBuilder(
                                    basePlaylist.id,
                                    basePlaylist.title);
                            if (m_expander != null) {
                                String[] files = res
                                    .getStringArray(filesResId);
                                String[] titles = res
                                    .getStringArray(titlesResId);
                                String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
    
                                m_expander.author = basePlaylist.author;
                                m_expander.coverArt = basePlaylist.coverArt;
                                m_expander.description = basePlaylist.description;
                                m_expander.category = basePlaylist.category;
                                playlist = m_expander
                                    .addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Cancellation during the build overrides any playlist the builder produced.
                    if (m_expander != null && m_expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, while the expanded playlist
                        // goes into the broadcast and becomes the current one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id goes into the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel already processed in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread before queueing, so it reaches a request
            // the worker is still running; the queued CANCEL intent then does nothing in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                m_cancelled = true;
                if (m_loader != null) {
                    m_loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
                if (m_expander != null) {
                    m_expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any store or builder
                // still active.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist and registers it with AudioService.
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMilliSecs) {
        Playlist playlist = null;

        // A new store is made for each load and kept in the field before load starts, so a cancel
        // can reach it during the load.
        m_loader = new Playlist.PlaylistStore();
        if (m_loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            m_loader.load(this, filename);
            // A cancelled load leaves the status at LOADING and returns null; onHandleIntent then
            // reports CANCELLED_LOADING.
            if (m_loader.isCancelled() || m_loader.isFailed()) {
                // Cancelled or failed: nothing to return; a failed load is ERROR_LOADING
                if (m_loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // Example: with the default max age of 86,400,000 and a timestamp two days old,
                // loadAge is 172,800,000, which is over the limit, so the status becomes STALE; a
                // timestamp in the future gives a negative age and is also STALE.
                long loadAge = now - m_loader.timestamp;
                if (maxAgeMilliSecs > 0
                    && (loadAge < 0 || loadAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // AudioService learns of the playlist here, before onHandleIntent broadcasts
                    // it.
                    playlist = m_loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * Saves the loaded playlist.
     */
    private void savePlaylist(Playlist playlist,
            String filename) {
        // A null playlist, or a null or empty filename, skips the store and goes straight to
        // ERROR_SAVING.
        boolean ok = playlist != null
            && filename != null
            && !"".equals(filename);
        if (ok) {
            // SAVING is set again because the expand path calls this method while the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The new store wraps the playlist and replaces m_loader, so onDestroy and cancel
            // requests see the save.
            m_loader = new Playlist.PlaylistStore(playlist);
            try {
                m_loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below; an IOException instead falls
                // through to ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the status extras of broadcasts, and the persisted copy serves the
        // static queries from other components.
        m_status = newStatus;
        storeStatus(STATUS_PERSIST_KEY, newStatus);
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The current playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            m_currentPlaylist = playlist;
            broadcastIntent.putExtra(FILENAME_EXTRA,
                filename);
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                playlist.id);
            
            m_broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // As with a load, the expanded playlist becomes current before receivers are notified.
            m_currentPlaylist = playlist;
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            
            m_broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(FILENAME_EXTRA,
            filename);
        
        m_broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastError(String filename,
            String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(STATUS_EXTRA,
            m_status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA,
                filename);
        }
        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                currentPlaylistId);
        }
        
        m_broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void storeStatus(String key,
            PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PACKAGE,
            Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStoredStatus call after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }        
    }
}
