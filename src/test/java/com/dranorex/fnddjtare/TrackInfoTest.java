package com.dranorex.fnddjtare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private static final String LOW_TONE = "android.resource://com.dranorex.fnddjtare/raw/tone_low";
    private Host host;
    private Audioplayer_Activity activity;

    @Before
    public void setUp()
    {
        PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
    }

    /**
     * Asks the running screen for the info of a track: the loading dialog 3 shows until the
     * loading ends. Returns the info dialog 2, if it was made.
     */
    private Dialog infoOf(int position)
    {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        tracks.getChildAt(position).findViewById(R.id.track_info).performClick();
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.runUntil(() -> shadowOf(activity).getDialogById(3) == null);
        return shadowOf(activity).getDialogById(2);
    }

    private String message(Dialog dialog)
    {
        assertTrue(dialog.isShowing());
        return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void tag(int key, String value)
    {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(host.app, Uri.parse(LOW_TONE)), key, value);
    }

    @Test
    public void eachInfoShowsItsOwnTrackAndTagsOrBlankTags() throws Exception
    {
        File empty = new File(host.app.getCacheDir(), "empty.wav");
        assertTrue(empty.createNewFile());
        String[] paths = { LOW_TONE, "android.resource://com.dranorex.fnddjtare/raw/tone_middle", Uri.fromFile(empty).toString() };
        Playlist playlist = new Playlist.PlaylistBuilder("three", "Three")
                .addTracks(paths, new String[] { "Low tone", "Middle tone", "Empty" }, new String[3], new String[3]).build();
        new Playlist.PlaylistStore(playlist).save(host.app, Audioplayer_Activity.PLAYLIST_FILENAME);
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dranorex");
        tag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        tag(MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
        activity = AudioplayerActivityTest.start(host);
        assertEquals("Title: Low tone\nArtist: Dranorex\nAlbum: Tones\nGenre: Test\nComment: \nPath: " + LOW_TONE, message(infoOf(0)));
        assertTrue(activity.trackInfoShown);
        shadowOf(activity).getDialogById(2).dismiss();
        assertEquals("Title: Middle tone\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + paths[1], message(infoOf(1)));
        shadowOf(activity).getDialogById(2).dismiss();
        assertEquals("Title: Empty\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + paths[2], message(infoOf(2)));
    }

    @Test
    public void unreadableTagsCloseTheLoadingDialogAndSaySo()
    {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.app, Uri.parse(LOW_TONE)), new IllegalArgumentException());
        activity = AudioplayerActivityTest.start(host);
        assertNull(infoOf(0));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingTrackShowsTheKeptMessageAndOtherErrorsNone() throws Exception
    {
        Playlist playlist = new Playlist.PlaylistBuilder("broken", "Broken").addTracks(new String[] { "file:///nowhere/gone.wav", "" },
                new String[] { "Gone", "Silent" }, new String[2], new String[2]).build();
        new Playlist.PlaylistStore(playlist).save(host.app, Audioplayer_Activity.PLAYLIST_FILENAME);
        activity = AudioplayerActivityTest.start(host);
        assertNull(infoOf(0));
        assertTrue(activity.trackLoadError.startsWith("/nowhere/gone.wav"));
        assertEquals(activity.trackLoadError, ShadowToast.getTextOfLatestToast());

        assertNull(infoOf(1));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
