/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. The last loaded or expanded playlist
 * lives in a static field that EXPAND and SAVE work on, so a LOAD or setCurrentPlaylist call must
 * come first. Every status change is kept in a field and also committed to SharedPreferences, so
 * readStatus and the isXxx helpers can report progress from any context. Cancellation arrives on
 * the main thread in onStartCommand and reaches the running store or builder through shared
 * volatile fields.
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

public class Audioplayer_1590927795_193556c197_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers of getCurrentPlaylist and
     * setCurrentPlaylist, so it outlives the service. It is replaced only after a successful load
     * or expansion.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = "com.dranorex.fnddjtare.Audioplayer_1590927795_193556c197.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = "com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranorex.fnddjtare.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dranorex.fnddjtare.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dranorex.fnddjtare.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranorex.fnddjtare.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranorex.fnddjtare.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranorex.fnddjtare.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranorex.fnddjtare.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dranorex.fnddjtare.PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME = "com.dranorex.fnddjtare.Audioplayer_1590927795_193556c197.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistStore storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Never reset once set, so every later LOAD or EXPAND handled by the same service instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // 1 day
    private LocalBroadcastManager broadcastManager;
    /**
     * Read by sendError and the NOT_LOADED broadcast, and checked by onDestroy to leave a running
     * save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1590927795_193556c197_PlaylistManager() {
        super("Audioplayer_1590927795_193556c197_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this instance, so it must be set before
        // onHandleIntent runs, which the service lifecycle guarantees.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A store that is still saving is not cancelled while the status is SAVING, so a save
        // started by SAVE or EXPAND can finish. A load, or a save under any other status, is
        // cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the store or
        // builder that onHandleIntent is blocked on at that moment.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below and queued, but onHandleIntent
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, playlists older than one day are rejected. Passing 0
                // disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing filename fails at once without touching storage. The error
                // broadcast then has no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation signal takes precedence over the loaded result, so a
                    // playlist read just before a cancel is dropped and currentPlaylist stays
                    // unchanged.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist == null) {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING (also when the loader reported failure), or still LOADING
                        // when it reported cancellation.
                        final Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        final Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                // Stays empty only when there is no current playlist, and that branch sends no id.
                String playlistId = "";
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expanded = null;
                    // Missing resource ids arrive as 0 and are passed unchanged to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false. A null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveToStorage = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    // Checked before any resources are read, so a cancel queued ahead of this
                    // intent skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel
                            // the build. It reuses the playlist's id, so the expanded playlist
                            // keeps the same id.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] expandedFiles = resources.getStringArray(filesResId);
                                final String[] expandedTitles = resources.getStringArray(titlesResId);
                                final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                                // Carries over the metadata that is not given by the track arrays.
                                expander.description = playlist.description;
                                expander.coverArt = playlist.coverArt;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expanded = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }
                    // A cancelled build wins over a null result, so a null result is reported as
                    // ERROR_EXPANDING only when no cancellation happened.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist.
                        // The save below runs after listeners have been notified.
                        currentPlaylist = expanded;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(bcast);
                        if (saveToStorage) {
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename leads to ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Sets the max age to 0, so a load from this intent never returns STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1590927795_193556c197_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        // Each load replaces the store so that cancellation applies only to this load.
        storage = new Playlist.PlaylistStore();
        if (storage == null) return null;
        Playlist playlist = null;
        try
        {
            // Captured before the load, so time spent reading does not count toward the playlist's
            // age.
            final long now = System.currentTimeMillis();
            storage.load(this, filename);
            // A cancelled load leaves the status at LOADING; a failed one is ERROR_LOADING.
            if (storage.isCancelled()) return null;
            if (storage.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
            final long age = now - storage.timestamp;
            // Example: with a max age of 86,400,000 ms and a timestamp 25 hours old, the age is
            // 90,000,000 ms, so the result is STALE. A timestamp in the future gives a negative
            // age and is also STALE.
            if (maxAgeInMillis > 0L && (age < 0L || age > maxAgeInMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Notifies AudioService only on a fresh load, before the service broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // Caught ahead of IOException, its superclass, so that a missing file is reported as
            // NOT_FOUND rather than as a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN until setStatus has run once in any instance. Stored values are enum names
     * written by saveStatus, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Saves the playlist to the given file. Notifies the caller via the {@link com.dranorex.fnddjtare.Audioplayer_1590927795_193556c197_PlaylistManager#BCAST_PLAYLIST_SAVED} broadcast Intent.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or filename is reported as an error broadcast and is never written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field so that cancellation code can see this save.
            storage = new Playlist.PlaylistStore(playlist);
            if (storage == null) return;
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }
    /**
     * Must run before sendError, which reads the status field for its broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }
    private void sendPlaylistSaved(final String filename) {
        final Intent bcast = new Intent();
        bcast.setAction(BCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                ed.commit();
            }
        }
    }
    private void sendError(final String filename, final String playlistId) {
        final Intent bcast = new Intent();
        bcast.setAction(BCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which stage failed and whether it was a cancellation, since
        // every failure uses the same action.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Read from SharedPreferences rather than the field, so these helpers work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
