/*
 * Drives the player screen under Robolectric with a Host that runs the services the screen starts
 * and records their local broadcasts. The tests cover the first start, which expands the playlist
 * from resources and saves it, and a later start that loads that file. They also cover the grid
 * manager's column count, the divider decoration, the panel's fade and restored visibility, and
 * the play request a tap sends.
 */
package com.dranorex.fnddjtare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
    private Host host;

    /**
     * Reads only the rows the list has laid out as children, in screen order, so a track scrolled
     * out of view is not included.
     */
    static List<String> shownTitles(Audioplayer_Activity activity)
    {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++)
            titles.add(((TextView)tracks.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        return titles;
    }

    /** Starts the screen and runs it until it shows its tracks. */
    static Audioplayer_Activity start(Host host)
    {
        // setup() takes the activity through create, start and resume. The tracks arrive later
        // through the playlist services it starts, so the host runs those and the main looper
        // until a title shows.
        Audioplayer_Activity activity = Robolectric.buildActivity(Audioplayer_Activity.class).setup().get();
        host.runUntil(() -> !shownTitles(activity).isEmpty());
        return activity;
    }

    @Before
    public void setUp()
    {
        // Clears the static playlist a previous test may have left, so the screen must obtain it
        // again through the services.
        PlaylistManager.setCurrentPlaylist(null);
        host = new Host(PlaylistManager.PLAYLIST_EXPANDED_BROADCAST, PlaylistManager.PLAYLIST_SAVED_BROADCAST, PlaylistManager.PLAYLIST_LOADED_BROADCAST);
    }

    @Test
    public void showsTheAppsPlaylistExpandedThenLoadedFromItsFile()
    {
        Audioplayer_Activity first = start(host);
        assertEquals(List.of("Low tone", "Middle tone", "High tone"), shownTitles(first));
        assertNotNull(host.find(PlaylistManager.PLAYLIST_EXPANDED_BROADCAST));
        host.await(PlaylistManager.PLAYLIST_SAVED_BROADCAST);

        PlaylistManager.setCurrentPlaylist(null);
        // Without the static playlist and with earlier broadcasts dropped, the second screen must
        // load the saved file, and await can only match the new load broadcast.
        host.broadcasts.clear();
        Audioplayer_Activity again = start(host);
        assertEquals(Audioplayer_Activity.PLAYLIST_FILENAME, host.await(PlaylistManager.PLAYLIST_LOADED_BROADCAST)
                .getStringExtra(PlaylistManager.FILENAME_EXTRA));
        assertEquals(List.of("Low tone", "Middle tone", "High tone"), shownTitles(again));
    }

    private int spanCountFor(int columns)
    {
        // Built without setup(), so no lifecycle runs; it only serves as a context for the list
        // and the manager.
        Audioplayer_Activity activity = Robolectric.buildActivity(Audioplayer_Activity.class).get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, columns);
        list.setLayoutManager(manager);
        // The list is laid out twice as wide as the display and 100 px high before the manager is
        // attached by hand, so it sees that width.
        list.layout(0, 0, 2 * DisplayUtils.getDisplayWidth(activity), 100);
        manager.onAttachedToWindow(list);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void aWideDisplayTakesTheColumnCountFromTheListsWidth()
    {
        // With the wide qualifier the requested 3 columns become 6 for a list twice the display's
        // width.
        assertEquals(6, spanCountFor(3));
    }

    @Test
    public void elsewhereTheInitialColumnCountStays()
    {
        assertEquals(3, spanCountFor(3));
    }

    @Test
    public void dividersSitBetweenTheTracksWithTheEdgeOffsets()
    {
        RecyclerView tracks = start(host).findViewById(R.id.tracks);
        RecyclerView.ItemDecoration decoration = tracks.getItemDecorationAt(0);
        Rect[] offsets = new Rect[3];
        for (int i = 0; i < 3; i++)
        {
            offsets[i] = new Rect();
            decoration.getItemOffsets(offsets[i], tracks.getChildAt(i), tracks, new RecyclerView.State());
        }
        // mdpi: 16px padding and edge offset, a 2px divider; the leading offset goes to position 1.
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        // Position 1 gets the 18 of position 2 plus the 16 leading offset: 18 + 16 = 34. The last
        // track also gets a trailing 16 at its bottom.
        assertEquals(new Rect(0, 34, 0, 0), offsets[1]);
        assertEquals(new Rect(0, 18, 0, 16), offsets[2]);
        // The gap measured between the first two rows shows that the layout applies those 34 px.
        assertEquals(34, tracks.getChildAt(1).getTop() - tracks.getChildAt(0).getBottom());

        // Drawn in the gap above each track but the first, also when the list starts further on.
        assertEquals(List.of(dividerAbove(tracks.getChildAt(1)), dividerAbove(tracks.getChildAt(2))), drawnDividers(tracks));
        // One row plus 40 px. After scrolling so position 1 is at the top, that row is the first
        // child, and a divider must still be drawn above it.
        int height = tracks.getChildAt(0).getHeight() + 40;
        ((LinearLayoutManager)tracks.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        tracks.measure(View.MeasureSpec.makeMeasureSpec(tracks.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, tracks.getWidth(), height);
        assertEquals(1, tracks.getChildLayoutPosition(tracks.getChildAt(0)));
        assertEquals(dividerAbove(tracks.getChildAt(0)), drawnDividers(tracks).get(0));
    }

    /**
     * The expected divider: full row width, 2 px tall, ending at the row's top edge.
     */
    private static RectF dividerAbove(View track)
    {
        return new RectF(0, track.getTop() - 2, track.getWidth(), track.getTop());
    }

    private static List<RectF> drawnDividers(RecyclerView tracks)
    {
        List<RectF> drawn = new ArrayList<>();
        // Records only drawRect(RectF, Paint) calls. Each rect is copied because the caller may
        // pass the same object again with new values.
        Canvas canvas = new Canvas()
        {
            @Override
            public void drawRect(RectF rect, Paint paint)
            {
                drawn.add(new RectF(rect));
            }
        };
        tracks.getItemDecorationAt(0).onDraw(canvas, tracks, new RecyclerView.State());
        return drawn;
    }

    @Test
    public void thePanelFadesOutAndARestoredOneKeepsItsVisibility()
    {
        Audioplayer_Activity activity = start(host);
        SlidingPanel panel = activity.findViewById(R.id.panel);
        // Advancing the main looper's clock by 500 ms lets the panel's fade finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        // A panel freshly inflated from the same layout starts visible, so the GONE after
        // restoring comes from the saved state.
        SlidingPanel restored = LayoutInflater.from(activity).inflate(R.layout.activity_main, null).findViewById(R.id.panel);
        assertEquals(View.VISIBLE, restored.getVisibility());
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void aTapPlaysTheTrack()
    {
        RecyclerView tracks = start(host).findViewById(R.id.tracks);
        // The second row is the middle track. The host already consumed earlier service intents
        // while starting, so the next started service is the one the tap sent.
        tracks.getChildAt(1).performClick();
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals("com.dranorex.fnddjtare.soundboard.action.PLAY", play.getAction());
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals("android.resource://com.dranorex.fnddjtare/raw/tone_middle", play.getDataString());
        assertEquals("Middle tone", play.getStringExtra(AudioService.TITLE_EXTRA));
    }
}
