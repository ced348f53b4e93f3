package com.dranorex.fnddjtare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
    static List<String> shownTitles(Audioplayer_Activity activity)
    {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++)
            titles.add(((TextView)tracks.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        return titles;
    }

    @Test
    public void showsTheAppsPlaylistExpandedThenLoaded()
    {
        PlaylistManager.setCurrentPlaylist(null);
        Host host = new Host(PlaylistManager.PLAYLIST_EXPANDED_BROADCAST, PlaylistManager.PLAYLIST_SAVED_BROADCAST, PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        ActivityController<Audioplayer_Activity> controller = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
        host.await(PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        host.runUntil(() -> !shownTitles(controller.get()).isEmpty());
        assertEquals(List.of("Low tone", "Middle tone", "High tone"), shownTitles(controller.get()));
        assertTrue(host.find(PlaylistManager.PLAYLIST_EXPANDED_BROADCAST) != null);
    }
}
