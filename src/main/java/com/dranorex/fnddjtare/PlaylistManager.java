/*
 * Runs playlist load, expand and save requests on a background worker and reports each outcome
 * through local broadcasts. The intent's action picks the branch in onHandleIntent; loading and
 * saving go through a Playlist.PlaylistStore and expansion through a Playlist.PlaylistBuilder,
 * both kept in fields so onStartCommand and onDestroy, on the main thread, can cancel them midway.
 * The static currentPlaylist is shared state: a successful load or expansion replaces it, and
 * EXPAND and SAVE read it. Each status change is also written to shared preferences, where the
 * static helpers read it from other components.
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

public class PlaylistManager extends IntentService
{
    public final static String LOAD_ACTION = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.action.LOAD";
    public final static String EXPAND_ACTION = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.action.EXPAND";
    public final static String SAVE_ACTION = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.action.SAVE";
    public final static String CANCEL_ACTION = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.action.CANCEL";

    public final static String FILENAME_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME";
    public final static String FILES_RES_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.FILES_RES_ID";
    public final static String TITLES_RES_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.TITLES_RES_ID";
    public final static String DESCRIPTIONS_RES_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String TRACK_TYPES_RES_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String PLAYLIST_ID_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds; 0 or less accepts a playlist of any age.
     */
    public final static String MAX_AGE_MILLISECS_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only by EXPAND, and ignored when the filename extra is an empty string.
     */
    public final static String SAVE_AFTER_EXPANDING_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name on not-loaded and error broadcasts.
     */
    public final static String STATUS_EXTRA = "com.dranorex.fnddjtare.PlaylistManager.extra.STATUS";

    public final static String PLAYLIST_LOADED_BROADCAST = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED_BROADCAST = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_EXPANDED_BROADCAST = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String PLAYLIST_SAVED_BROADCAST = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String ERROR_BROADCAST = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives each service instance; set after a successful load or expansion and
     * through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Common prefix of every action and broadcast string in this class; the extra keys do not
     * start with it.
     */
    public static String getActionPrefix() {
        return "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread and the main thread (onStartCommand, onDestroy) both read
     * or write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it affects every later request this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds a LOAD request for the file; a caller wanting an age limit must overwrite the max-age
     * extra afterwards.
     */
    static Intent loadIntent(Context ctx, String playlistFilename) {
        Intent intent = new Intent(LOAD_ACTION, null, ctx, PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        // By default, this will be set to 0 which means there is no limit of how old the user
        // can accept a playlist before it is considered stale.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    public PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1586187934_ad447d5ef3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running store or expander before the service goes away; cancel() decides what is
        // spared.
        cancel();
        super.onDestroy();
    }

    private void cancel() {
        // A save in progress is left to finish: the store is only cancelled when the status is not
        // SAVING and it is still loading or saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // load the playlist
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
                // Falls back to 86,400,000 ms (24 h) only when the extra is absent; loadIntent
                // always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24*60*60*1000);
                // A null or empty filename ends the request with ERROR_LOADING before any store is
                // created.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                // Cancellation wins over the load result: the flag, the store, or an expander left
                // from an earlier EXPAND in this instance each turn the outcome into
                // CANCELLED_LOADING.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // With no cancellation, a null playlist keeps the status loadPlaylist set, such as
                // STALE, NOT_FOUND or ERROR_LOADING, and this path sends NOT_LOADED with that
                // status rather than ERROR.
                if (playlist == null) {
                    broadcastPlaylistNotLoaded(playlistFilename);
                    return;
                }

                broadcastPlaylistLoaded(playlist, playlistFilename);
            }
            else if (EXPAND_ACTION.equals(action)) {
                // expand the playlist using the supplied data
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever the last load, expansion or setCurrentPlaylist left
                // in currentPlaylist; with none it fails at once.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String basePlaylistId = basePlaylist.id;
                // Each id names a string array resource; a missing extra gives 0.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving needs a name other than the empty string; a null name passes this test
                // and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                Playlist playlist = null;
                // The flag is checked only before expanding; a CANCEL arriving during expansion is
                // caught through expander.isCancelled below, because onStartCommand also cancels
                // the expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else {
                    playlist = expandPlaylist(basePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is stored before the broadcast so readers of the stored status see
                    // it; a following save moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(basePlaylist);
                    // update generated playlist
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding)
                        savePlaylist(playlist, playlistFilename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever currentPlaylist holds at this moment; a null there ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(PlaylistManager.currentPlaylist, playlistFilename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is within the age limit, otherwise null. Stale,
     * missing, IO-error and failed loads set STALE, NOT_FOUND or ERROR_LOADING; a cancelled store
     * leaves the status at LOADING. The store is kept in a field so a CANCEL can reach it
     * from the main thread.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        this.playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) return null;
        try {
            Playlist playlist = null;
            // Taken before the load starts, so the time spent loading does not count toward the
            // playlist's age.
            long timeOnLoad = System.currentTimeMillis();
            playlistStore.load(this, playlistFilename);
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            else {
                // Example: a limit of 86,400,000 and a timestamp one hour before timeOnLoad give
                // an age of 3,600,000, which is accepted; a timestamp later than timeOnLoad gives
                // a negative age, rejected as STALE unless the limit is 0 or less.
                long playlistAge = timeOnLoad - playlistStore.timestamp;
                if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only of playlists that pass the age check.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            return playlist;
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns null when there is no base playlist or no resources. The builder goes into the
     * expander field first so a CANCEL can reach it; it keeps the base's id and title, copies its
     * author, cover art, description and category, and adds tracks from the four string arrays.
     */
    private Playlist expandPlaylist(Playlist basePlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist playlist = null;
        if (basePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    expander.author = basePlaylist.author;
                    expander.coverArt = basePlaylist.coverArt;
                    expander.description = basePlaylist.description;
                    expander.category = basePlaylist.category;
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return playlist;
    }

    /**
     * This will save without prompting if a playlist with the given name already exists. The save
     * tasks and the load tasks are ordered relative to each other, so there should never be an
     * overlap.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        // SAVING is stored before the store exists, so an onDestroy during the save leaves the
        // store running.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a CANCEL from onStartCommand now reaches this saving store rather
        // than an earlier load store.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null) return;
        try {
            playlistStore.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
            return;
        }
        catch (IOException e) {
            // Any IOException falls through to ERROR_SAVING and an error broadcast naming the
            // file.
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The field serves cancel() and the broadcasts in this instance; the stored copy serves
     * readStatus in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Must match the file name in readStatus.
        SharedPreferences sharedPrefs = getSharedPreferences("com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker
                // continues.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
            cw.getSharedPreferences("com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
            sharedPrefs.getString("STATUS",
                                  PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * These checks read the stored status rather than a live instance, so they report the last
     * value written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other components set the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
            // sees the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the one loadPlaylist left, telling receivers why nothing was loaded.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus last recorded, so each caller sets the failure
        // status first; a null filename or id is left out rather than sent.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            // Unlike cancel(), this marks the store even while a save is running.
            if (playlistStore != null) playlistStore.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            if (expander != null) expander.cancel();
            // stopSelf ends the service, and onDestroy then runs cancel() as well.
            stopSelf();
        }
        // super still queues the intent; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
