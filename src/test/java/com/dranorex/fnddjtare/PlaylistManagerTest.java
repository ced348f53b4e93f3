/*
 * Tests the PlaylistManager service by starting it directly through a Host and waiting for the
 * broadcast that ends each request. It covers loading a saved file or reporting why not, expanding
 * the current playlist from resource arrays, saving, cancelling, and the status other components
 * read. Host keeps one service instance, so a cancel sent before a request still reaches it. The
 * static current playlist is cleared before each test.
 */
package com.dranorex.fnddjtare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private Host host;

    @Before
    public void setUp()
    {
        PlaylistManager.setCurrentPlaylist(null);
        host = new Host(PlaylistManager.PLAYLIST_LOADED_BROADCAST, PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST,
                PlaylistManager.PLAYLIST_EXPANDED_BROADCAST, PlaylistManager.PLAYLIST_SAVED_BROADCAST, PlaylistManager.ERROR_BROADCAST);
    }

    /**
     * Has an id and metadata but no tracks added. Expansion must supply the tracks and keep these
     * fields, and the copies test reuses it.
     */
    static Playlist basePlaylist()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("sounds", "Sounds");
        builder.author = "Dranorex";
        builder.coverArt = "cover.png";
        builder.description = "Short sounds";
        builder.category = "Tones";
        return builder.build();
    }

    static List<String> titles(Playlist playlist)
    {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks)
            titles.add(item.title);
        return titles;
    }

    /**
     * Passes the resource ids of the string arrays, not their contents; the expanded tracks are
     * built from these arrays and then saved under filename.
     */
    static Intent expandIntent(String action, String filename)
    {
        Intent expand = new Intent(action);
        expand.putExtra(PlaylistManager.FILES_RES_ID_EXTRA, R.array.playlist_files);
        expand.putExtra(PlaylistManager.TITLES_RES_ID_EXTRA, R.array.playlist_titles);
        expand.putExtra(PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.playlist_descriptions);
        expand.putExtra(PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.playlist_track_types);
        expand.putExtra(PlaylistManager.FILENAME_EXTRA, filename);
        expand.putExtra(PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
        return expand;
    }

    /**
     * Earlier broadcasts are dropped first so that await returns this request's result; it waits
     * for the given action only.
     */
    private Intent run(Intent intent, String resultAction)
    {
        host.broadcasts.clear();
        host.start(intent.setClass(host.app, PlaylistManager.class));
        return host.await(resultAction);
    }

    private String status(Intent broadcast)
    {
        return broadcast.getStringExtra(PlaylistManager.STATUS_EXTRA);
    }

    @Test
    public void loadsASavedPlaylistAndTellsWhyOneIsNotLoaded() throws Exception
    {
        // Written with PlaylistStore directly, so loading is tested apart from expanding.
        new Playlist.PlaylistStore(basePlaylist()).save(host.app, "saved.json");
        Intent loaded = run(PlaylistManager.loadIntent(host.app, "saved.json"), PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        assertEquals("saved.json", loaded.getStringExtra(PlaylistManager.FILENAME_EXTRA));
        assertEquals("sounds", loaded.getStringExtra(PlaylistManager.PLAYLIST_ID_EXTRA));
        assertEquals("Dranorex", PlaylistManager.getCurrentPlaylist().author);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));

        // After 20 ms the file is older than the 10 ms maximum age set next, so the same load is
        // refused as STALE.
        Thread.sleep(20);
        Intent stale = PlaylistManager.loadIntent(host.app, "saved.json").putExtra(PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 10L);
        assertEquals("STALE", status(run(stale, PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST)));
        assertEquals("NOT_FOUND", status(run(PlaylistManager.loadIntent(host.app, "missing.json"), PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST)));
        // A file cut off mid-JSON exists but cannot be parsed: ERROR_LOADING on the not-loaded
        // broadcast. An empty filename gives the same status on the error broadcast instead.
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0))
        {
            out.write("{\"id\": ".getBytes());
        }
        assertEquals("ERROR_LOADING", status(run(PlaylistManager.loadIntent(host.app, "broken.json"), PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST)));
        assertEquals("ERROR_LOADING", status(run(PlaylistManager.loadIntent(host.app, ""), PlaylistManager.ERROR_BROADCAST)));
    }

    @Test
    public void expandsFromTheAppsArraysKeepingTheMetadataAndSaves()
    {
        // No current playlist is set yet, so expansion has nothing to start from.
        assertEquals("ERROR_EXPANDING", status(run(expandIntent(PlaylistManager.EXPAND_ACTION, "expanded.json"), PlaylistManager.ERROR_BROADCAST)));

        PlaylistManager.setCurrentPlaylist(basePlaylist());
        run(expandIntent(PlaylistManager.EXPAND_ACTION, "expanded.json"), PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        // run waited only for the saved broadcast; the expanded one is still among the recorded
        // broadcasts.
        assertEquals("sounds", host.find(PlaylistManager.PLAYLIST_EXPANDED_BROADCAST).getStringExtra(PlaylistManager.PLAYLIST_ID_EXTRA));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("Low tone", "Middle tone", "High tone"), titles(expanded));
        // Each track's path is an android.resource URI of a raw resource.
        assertEquals("android.resource://com.dranorex.fnddjtare/raw/tone_low", expanded.tracks.get(0).path);
        assertEquals(List.of("Dranorex", "cover.png", "Short sounds", "Tones"),
                List.of(expanded.author, expanded.coverArt, expanded.description, expanded.category));

        // Reloading expanded.json with the static playlist cleared shows the tracks and metadata
        // were written to the file.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.loadIntent(host.app, "expanded.json"), PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(titles(expanded), titles(loaded));
        assertEquals("A short tone at 880 Hz", loaded.tracks.get(2).description);
        assertEquals("Tones", loaded.category);
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsWhyNot()
    {
        Intent save = new Intent(PlaylistManager.SAVE_ACTION).putExtra(PlaylistManager.FILENAME_EXTRA, "current.json");
        // With no current playlist there is nothing to save.
        assertEquals("ERROR_SAVING", status(run(save, PlaylistManager.ERROR_BROADCAST)));

        PlaylistManager.setCurrentPlaylist(basePlaylist());
        Intent saved = run(save, PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        assertEquals("current.json", saved.getStringExtra(PlaylistManager.FILENAME_EXTRA));
        assertTrue(host.app.getFileStreamPath("current.json").length() > 0);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));

        // A save without a filename extra fails the same way.
        assertEquals("ERROR_SAVING", status(run(new Intent(PlaylistManager.SAVE_ACTION), PlaylistManager.ERROR_BROADCAST)));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception
    {
        new Playlist.PlaylistStore(basePlaylist()).save(host.app, "saved.json");
        // The cancel goes to the same service instance that then handles the load and the expand,
        // and both stop.
        host.start(new Intent(PlaylistManager.CANCEL_ACTION).setClass(host.app, PlaylistManager.class));
        assertEquals("CANCELLED_LOADING", status(run(PlaylistManager.loadIntent(host.app, "saved.json"), PlaylistManager.ERROR_BROADCAST)));
        assertNull(host.find(PlaylistManager.PLAYLIST_LOADED_BROADCAST));

        PlaylistManager.setCurrentPlaylist(basePlaylist());
        Intent error = run(expandIntent(PlaylistManager.EXPAND_ACTION, "expanded.json"), PlaylistManager.ERROR_BROADCAST);
        assertEquals("CANCELLED_EXPANDING", status(error));
        assertEquals("sounds", error.getStringExtra(PlaylistManager.PLAYLIST_ID_EXTRA));
        // The cancelled expand writes no file, although the intent asks to save.
        assertFalse(host.app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void statusReadersGoByTheLastStoredStatus()
    {
        run(PlaylistManager.loadIntent(host.app, "missing.json"), PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));

        // Another component sees a status the worker stores while it runs.
        String prefs = "com.dranorex.fnddjtare.Audioplayer_1586187934_ad447d5ef3.PlaylistManager";
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as loading, saving and expanding; LOADING counts only as loading;
        // SAVING counts only as saving.
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app) && PlaylistManager.isSavingOrExpanding(host.app)
                && PlaylistManager.isExpanding(host.app));
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app) || PlaylistManager.isExpanding(host.app));
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "SAVING").commit();
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
