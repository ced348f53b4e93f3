/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by action strings built from getActionPrefix. Each step records a
 * PlaylistStatus through setStatus, which also writes it to private SharedPreferences so the
 * static readStatus, isLoading, isExpanding and isSaving helpers can report progress from any
 * context. Results go out as local broadcasts carrying filename, playlist id or status extras. A
 * loaded or expanded playlist is held in the static loadedPlaylist, which EXPAND and SAVE read, so
 * a LOAD (or setLoadedPlaylist) must come first. CANCEL is acted on in onStartCommand rather than
 * in the queue.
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

public class Audioplayer_1586187939_a9143d8823_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives each service instance; set by a successful LOAD or EXPAND and by
   * setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
   * volatile; nothing resets it, so it stays set for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
   * broadcast read it, while other components read the persisted copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced by each load or save so that CANCEL and onDestroy can flag whichever store is
   * current.
   */
  private volatile Playlist.PlaylistStore playlistLoader;
  /**
   * Kept in a field so a cancel from the main thread can reach the builder while addTracks or
   * build runs.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;

  public Audioplayer_1586187939_a9143d8823_PlaylistManager() {
    super("Audioplayer_1586187939_a9143d8823_PlaylistManager");
  }
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted; without the extra onHandleIntent would use a one-day default.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.dranorex.fnddjtare.Audioplayer_1586187939_a9143d8823.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1586187939_a9143d8823_PlaylistManager.class);
    localIntent.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the data is stale, reading fails, or the store reports cancelled or failed.
   * In the cancelled case the status stays as the caller left it; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistStore();
    Playlist.PlaylistStore localPlaylistStore = this.playlistLoader;
    Playlist localObject = null;
    if (localPlaylistStore != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The age below is measured from this moment, taken before the read starts.
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          long l2 = l1 - this.playlistLoader.timestamp;
          // Stale only when a max age is set and the stored timestamp is in the future or older
          // than the limit; e.g. max age 86,400,000 with a timestamp 90,000,000 ms before l1 gives
          // l2 = 90,000,000, so STALE is set and null returned.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localObject;
          }
          localObject = this.playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told here, before onHandleIntent checks the cancel flags.
          AudioService.onPlaylistLoaded(localObject);
        }
        else if (this.playlistLoader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localObject;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localObject;
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    // Same preference file and STATUS key that saveStatusPref writes; with nothing stored yet the
    // result is UNKNOWN.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.dranorex.fnddjtare.Audioplayer_1586187939_a9143d8823.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus localPlaylistStatus2 = localPlaylistStatus1;
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus2 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus2;
  }

  public static String getActionPrefix() {
    return "com.dranorex.fnddjtare.Audioplayer_1586187939_a9143d8823.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
   * IOException, it ends at ERROR_SAVING with an error broadcast. Success sets SAVED and
   * broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so CANCEL or onDestroy can reach the store during the write.
      this.playlistLoader = new Playlist.PlaylistStore(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * The status field is assigned only here, so the in-memory and persisted values stay in step.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    saveStatusPref("STATUS", paramPlaylistStatus);
  }
  private void broadcastSaved(String paramString) {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatusPref(String paramString, PlaylistStatus paramPlaylistStatus) {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.dranorex.fnddjtare.Audioplayer_1586187939_a9143d8823.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the new status is stored before the worker's next step.
        localEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra is read from the field, so setStatus must run first; filename and playlist id
   * are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
    // expand.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The store is flagged to cancel only when status is not SAVING and it reports loading or
    // saving; a running or pending expansion is cancelled as well.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent) {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(str1))
    {
      // LOADING is persisted before validation so isLoading reports true for the whole request.
      setStatus(PlaylistStatus.LOADING);
      String str6 = paramIntent.getStringExtra("com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME");
      // Without the extra the max age defaults to 86,400,000 ms, i.e. 24 hours.
      long l = paramIntent.getLongExtra("com.dranorex.fnddjtare.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A null or empty filename fails at once with ERROR_LOADING, before any store is created.
      if ((str6 == null) || ("".equals(str6)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str6, null);
        return;
      }
      Playlist localPlaylist1 = loadPlaylist(str6, l);
      // Any cancel flag wins over the load result: even a loaded playlist is then dropped,
      // CANCELLED_LOADING is set and loadedPlaylist is left unchanged.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str6, null);
        return;
      }
      if (localPlaylist1 != null)
      {
        Intent localIntent2 = new Intent();
        localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting so receivers can read it through getLoadedPlaylist.
        loadedPlaylist = localPlaylist1;
        localIntent2.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME", str6);
        localIntent2.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
        this.broadcastManager.sendBroadcast(localIntent2);
        return;
      }
      // Reached for stale, missing or failed loads; the STATUS extra tells receivers which.
      Intent localIntent1 = new Intent();
      localIntent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent1.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.STATUS", this.status.name());
      localIntent1.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME", str6);
      this.broadcastManager.sendBroadcast(localIntent1);
      return;
    }
    if ((getActionPrefix() + "action.EXPAND").equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever LOAD or setLoadedPlaylist left in the static field; with none it
      // fails at once.
      Playlist localPlaylist = loadedPlaylist;
      if (localPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str = localPlaylist.id;
      int n = 0;
      // All four array resource ids must be supplied; the default 0 is passed straight to
      // getStringArray.
      int i = paramIntent.getIntExtra("com.dranorex.fnddjtare.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.dranorex.fnddjtare.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.dranorex.fnddjtare.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.dranorex.fnddjtare.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str2 = paramIntent.getStringExtra("com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME");
      // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty; a
      // null filename passes this test and ends in ERROR_SAVING inside savePlaylist.
      if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.dranorex.fnddjtare.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        n = 1;
      Playlist localPlaylist2 = null;
      // Checked before any resource is read, so a CANCEL that arrived earlier skips the build.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.id);
        return;
      }
      else if (localPlaylist != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // The builder keeps the loaded playlist's id, title, author, cover art, description and category;
          // only the track sources come from the resource arrays.
          this.playlistExpander = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
          if (this.playlistExpander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            Playlist.PlaylistBuilder localPlaylistBuilder = this.playlistExpander;
            localPlaylistBuilder.author = localPlaylist.author;
            localPlaylistBuilder.coverArt = localPlaylist.coverArt;
            localPlaylistBuilder.description = localPlaylist.description;
            localPlaylistBuilder.category = localPlaylist.category;
            localPlaylist2 = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      // A cancel during the build takes precedence over whatever build returned.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist);
        Intent localIntent3 = new Intent();
        localIntent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        localIntent3.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
        // version.
        loadedPlaylist = localPlaylist2;
        localIntent3.putExtra("com.dranorex.fnddjtare.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
        this.broadcastManager.sendBroadcast(localIntent3);
        // The save runs after the EXPANDED broadcast, so receivers see that event before SAVED or
        // the save error.
        if (n != 0)
          savePlaylist(localPlaylist2, str2);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str);
      }
      return;
    }
    if ((getActionPrefix() + "action.SAVE").equals(str1))
    {
      // Saves the static loadedPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.dranorex.fnddjtare.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ((getActionPrefix() + "action.CANCEL").equals(str1))
    {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while onHandleIntent is still busy with an earlier request.
    if (paramIntent != null)
      if ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction()))
      {
        this.cancelled = true;
        if (this.playlistLoader != null)
          this.playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        if (this.playlistExpander != null)
          this.playlistExpander.cancel();
        // stopSelf asks the system to stop the service, which then runs onDestroy.
        stopSelf();
      }
    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
