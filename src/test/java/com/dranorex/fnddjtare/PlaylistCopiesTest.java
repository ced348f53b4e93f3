/*
 * Runs one expand, load and save round trip against each PlaylistManager-like service class, each
 * with its own action prefix and its own static accessors for the playlist. Every run builds a new
 * Host, which drops the previous run's receiver, and expects the saved, loaded and error
 * broadcasts under that class's prefix.
 */
package com.dranorex.fnddjtare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each copy of PlaylistManager, started with its own actions, does what PlaylistManager does. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistCopiesTest
{
    /**
     * The prefix comes from the class itself. The setter and getter are passed in because one
     * class names them after a loaded playlist rather than a current one.
     */
    private void expandLoadAndSave(Class<? extends Service> type, String prefix, Consumer<Playlist> setCurrent, Supplier<Playlist> current)
    {
        Host host = new Host(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.ERROR");
        // Expansion starts from the base playlist, whose id and metadata the later checks look
        // for.
        setCurrent.accept(PlaylistManagerTest.basePlaylist());
        // The intent names the class explicitly so Host.start can find the service; the load below
        // reuses its filename.
        host.start(PlaylistManagerTest.expandIntent(prefix + "action.EXPAND", "copy.json").setClass(host.app, type));
        host.await(prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(List.of("Low tone", "Middle tone", "High tone"), PlaylistManagerTest.titles(current.get()));
        assertEquals("Tones", current.get().category);

        // With the playlist cleared, the author can only come back from copy.json.
        setCurrent.accept(null);
        host.start(new Intent(prefix + "action.LOAD").setClass(host.app, type).putExtra(PlaylistManager.FILENAME_EXTRA, "copy.json"));
        assertEquals("sounds", host.await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(PlaylistManager.PLAYLIST_ID_EXTRA));
        assertEquals("Dranorex", current.get().author);

        // Drops the expand's saved broadcast so await matches the one this save sends.
        host.broadcasts.clear();
        host.start(new Intent(prefix + "action.SAVE").setClass(host.app, type).putExtra(PlaylistManager.FILENAME_EXTRA, "again.json"));
        assertEquals("again.json", host.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(PlaylistManager.FILENAME_EXTRA));
        // No error broadcast arrived for the save sent since the last clear.
        assertNull(host.find(prefix + "broadcast.ERROR"));
    }

    @Test
    public void everyCopyExpandsLoadsAndSaves()
    {
        expandLoadAndSave(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.getPrefix(),
                Audioplayer_Service_PlaylistManager::setCurrentPlaylist, Audioplayer_Service_PlaylistManager::getCurrentPlaylist);
        expandLoadAndSave(Audioplayer_1586187936_aba632eac7_PlaylistManager.class, Audioplayer_1586187936_aba632eac7_PlaylistManager.getPackagePrefix(),
                Audioplayer_1586187936_aba632eac7_PlaylistManager::setCurrentPlaylist, Audioplayer_1586187936_aba632eac7_PlaylistManager::getCurrentPlaylist);
        expandLoadAndSave(Audioplayer_1586187939_0e48e9a59b_PlaylistManager.class, Audioplayer_1586187939_0e48e9a59b_PlaylistManager.getActionPrefix(),
                Audioplayer_1586187939_0e48e9a59b_PlaylistManager::setCurrentPlaylist, Audioplayer_1586187939_0e48e9a59b_PlaylistManager::getCurrentPlaylist);
        expandLoadAndSave(Audioplayer_1586187939_8d6af9f2c5_PlaylistManager.class, Audioplayer_1586187939_8d6af9f2c5_PlaylistManager.getActionPrefix(),
                Audioplayer_1586187939_8d6af9f2c5_PlaylistManager::setCurrentPlaylist, Audioplayer_1586187939_8d6af9f2c5_PlaylistManager::getCurrentPlaylist);
        expandLoadAndSave(Audioplayer_1586187939_a9143d8823_PlaylistManager.class, Audioplayer_1586187939_a9143d8823_PlaylistManager.getActionPrefix(),
                Audioplayer_1586187939_a9143d8823_PlaylistManager::setLoadedPlaylist, Audioplayer_1586187939_a9143d8823_PlaylistManager::getLoadedPlaylist);
        expandLoadAndSave(Audioplayer_1590927795_193556c197_PlaylistManager.class, Audioplayer_1590927795_193556c197_PlaylistManager.getActionPrefix(),
                Audioplayer_1590927795_193556c197_PlaylistManager::setCurrentPlaylist, Audioplayer_1590927795_193556c197_PlaylistManager::getCurrentPlaylist);
    }
}
