/*
 * Handles playlist load, expand and save requests queued to an IntentService, reporting each
 * outcome through a local broadcast and a status name kept in shared preferences. Load reads a
 * stored playlist through PlaylistStore, rejects it as STALE when it is too old, and publishes it
 * as the static current playlist. Expand rebuilds that current playlist with tracks from four
 * string-array resources and can then save it, while save writes the current playlist to a named
 * file. A CANCEL intent is acted on in onStartCommand on the main thread, so the worker reports a
 * CANCELLED status instead of a result. Other components poll progress through readStatus and its
 * helpers.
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
 * As an IntentService it runs intents one at a time on a single worker thread, so at most one
 * load, expand or save is active in an instance, while onStartCommand and onDestroy run on the
 * main thread.
 */
public class Audioplayer_1586187939_8d6af9f2c5_PlaylistManager extends IntentService {
    private static final String LOG_TAG = Audioplayer_1586187939_8d6af9f2c5_PlaylistManager.class.getSimpleName();
    // Actions
    private static final String ACTION_LOAD =
        "com.dranorex.fnddjtare.Audioplayer_1586187939_8d6af9f2c5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.dranorex.fnddjtare.Audioplayer_1586187939_8d6af9f2c5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.dranorex.fnddjtare.Audioplayer_1586187939_8d6af9f2c5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.dranorex.fnddjtare.Audioplayer_1586187939_8d6af9f2c5.PlaylistManager.action.CANCEL";
    /**
     * Leading part shared by the ACTION_ strings above; getActionPrefix hands it to callers.
     */
    private static final String ACTION_PREFIX =
        "com.dranorex.fnddjtare.Audioplayer_1586187939_8d6af9f2c5.PlaylistManager.";
    private static final String BROADCAST_PREFIX =
        "com.dranorex.fnddjtare.Audioplayer_1586187939_8d6af9f2c5.PlaylistManager.broadcast.";

    // Status preferences
    protected static final String PREFS_NAME =
        "com.dranorex.fnddjtare.Audioplayer_1586187939_8d6af9f2c5.PlaylistManager";
    /**
     * Key under PREFS_NAME whose value is the PlaylistStatus constant name that putStatus writes
     * and readStatus parses back.
     */
    public static final String PREFS_STATUS = "STATUS";

    // Broadcasts
    public static final String PLAYLIST_LOADED_BROADCAST =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST =
        BROADCAST_PREFIX + "ERROR";

    // Extra names
    private static final String EXTRA_PREFIX =
        "com.dranorex.fnddjtare.PlaylistManager.extra.";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of zero or below turns the age check in loadPlaylist off; createLoadIntent always
     * puts 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Honoured only by the expand action, and only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * In-memory copy of the last status written by setStatus; volatile because onDestroy reads it
     * on the main thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy set its cancelMode from
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Set only by an expand and kept afterwards, so a later load also consults its isCancelled().
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by both the load and expand paths.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast below depends on onCreate having run.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; expand and save act on it, and a successful load
     * or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1586187939_8d6af9f2c5_PlaylistManager() {
        super(LOG_TAG);
    }

    /**
     * The max age of 0 makes loadPlaylist skip the staleness check, so any completely loaded
     * playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent i = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1586187939_8d6af9f2c5_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null unless the store loaded completely and the data is fresh enough. A cancelled
     * load sets no status here, so the caller's LOADING stays until it reports; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;

        // Create PlaylistStore object
        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            // Load playlist
            try {
                // Captured before load() runs, so the age is measured against the start of the
                // load rather than its end.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);

                // Make sure the playlist was completely loaded
                // (it may have been cancelled instead)
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check to make sure the playlist isn't too old
                    long age = now - loader.timestamp;
                    // With maxAge 1000 and a stored timestamp 1500 ms before now, age is 1500 and
                    // the result is STALE; a timestamp later than now gives a negative age and is
                    // also STALE; maxAge 0 accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create the new playlist from the document
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this more specific catch comes
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than a service field, so any component can call it and
     * sees whatever instance wrote last; a missing key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences p = contextWrapper.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);

        // Read status (default to UNKNOWN)
        if (p != null && p.contains(PREFS_STATUS)) {
            // valueOf needs an exact PlaylistStatus constant name, which is the form putStatus
            // writes.
            status = PlaylistStatus.valueOf(
                p.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that the next expand or save action works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared by the SAVE action and expand-with-save; the new store replaces loader, so a CANCEL
     * in onStartCommand can still reach it, while onDestroy leaves it running because status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // Make sure the playlist to save is valid
        if (playlist == null || playlistFileName == null ||
            "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // Indicate saving status now so onDestroy() does not cancel the store
        setStatus(PlaylistStatus.SAVING);

        // Create PlaylistStore
        loader = new Playlist.PlaylistStore(playlist);

        if (loader != null) {
            // Save the playlist
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * Keeps the field and the preference copy in step; the preference copy is what readStatus and
     * the is helpers below report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Copy status to preferences
        putStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the caller
                // goes on to broadcast.
                e.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field at send time, so each caller sets the failing
     * status first; file name and playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this sees only the persisted status, not the state
     * of a running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, since every result in onHandleIntent is reported
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the playlist load if that seems appropriate
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        }

        // Cancel playlist expanding if that seems appropriate
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // Load
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);

                    // Report a cancelled load instead of its result
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                        // Cancellation wins over any returned playlist, so a load cancelled after
                        // it finished is still reported as CANCELLED_LOADING through
                        // ERROR_BROADCAST rather than as loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast playlist loaded notice
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver of PLAYLIST_LOADED_BROADCAST
                            // can fetch the same playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, playlistFileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        } else {
                            // Send not loaded error
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING, the last also when the
                            // store reported a failure without throwing.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                } else {
                    // Missing filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand
                // Expansion needs a current playlist from an earlier load or from
                // setCurrentPlaylist; without one it ends at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = Audioplayer_1586187939_8d6af9f2c5_PlaylistManager.currentPlaylist;
                if (p == null) { // Cannot retrieve existing playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else { // Valid existing playlist
                    final String playlistId = p.id;
                    // Every resource ID must be supplied: an ID left at the default 0 names no
                    // resource, and getStringArray then throws Resources.NotFoundException, which
                    // is not caught here.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING; only an empty name turns
                    // saving off.
                    boolean saveAfterExpanding =
                        !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        Resources r = null;
                        if (p != null) {
                            r = getResources();
                        }

                        if (r != null) {
                            // Create the new playlist from resources
                            builder = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (builder != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions =
                                    r.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    r.getStringArray(trackTypesResId);
                                builder.description = p.description;
                                builder.author = p.author;
                                builder.coverArt = p.coverArt;
                                builder.category = p.category;
                                playlist = builder.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Report a cancelled expansion instead of its result
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Expanding was successful, so notify the service
                        AudioService.onPlaylistExpanded(p);

                        // Broadcast playlist expanded notice
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only currentPlaylist and this broadcast get the rebuilt playlist;
                        // AudioService was handed p just above.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);

                        // Save as indicated
                        if (saveAfterExpanding) {
                            // Runs in the same worker call, so status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING before the next queued
                            // intent starts.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) { // Save
                // savePlaylist replaces this with ERROR_SAVING when there is no current playlist
                // or the file name is null or empty.
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = Audioplayer_1586187939_8d6af9f2c5_PlaylistManager.currentPlaylist;
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) { // Cancel
                // Do nothing (handled by onStartCommand())
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL reaches the task running on
        // the worker instead of waiting behind it in the queue.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any store or builder that is
                // still running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
