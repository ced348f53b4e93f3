/*
 * Drives SoundboardService by calling onStartCommand with its action intents and idling the main
 * looper, with Robolectric's shadow media player in place of real playback. Each test creates a
 * fresh service. playFor advances the looper clock, and that moves the player's position, so
 * positions are in milliseconds of looper time. Tests cover playback with focus and a foreground
 * notification, playing to the end, pause, noisy audio, stop, skipping through a loaded playlist,
 * streaming an address, the conditional actions and binding.
 */
package com.dranorex.fnddjtare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    private static final String ACTION = "com.dranorex.fnddjtare.soundboard.action.";
    private static final String[] TRACKS = {
            "android.resource://com.dranorex.fnddjtare/raw/tone_low",
            "android.resource://com.dranorex.fnddjtare/raw/tone_middle",
            "android.resource://com.dranorex.fnddjtare/raw/tone_high" };
    private SoundboardService service;

    @Before
    public void setUp()
    {
        // Each resource is registered with the shadow player as 5000 ms long with no preparation
        // delay, so playFor(5000) plays a track to its end.
        for (String track : TRACKS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(track)),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action, String track, String title)
    {
        // A null track sends the action with no data, which the tests use for commands on the
        // current track.
        Intent intent = new Intent(ACTION + action, track == null ? null : Uri.parse(track));
        // The title extra is put even when null, and every call uses start id 1.
        service.onStartCommand(intent.putExtra(AudioService.TITLE_EXTRA, title), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the position from AudioService's private player field by reflection.
     */
    private int position() throws Exception
    {
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        return ((MediaPlayer)player.get(service)).getCurrentPosition();
    }

    private void playFor(long millisecs)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
    }

    @Test
    public void playPlaysWithFocusAndNotificationAndRestartsWhenPlaying() throws Exception
    {
        send("PLAY", TRACKS[0], "Low tone");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        AudioManager audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification title is the track title with the playback state in brackets.
        assertEquals("Low tone (Playing)", notification.extras.getString(Notification.EXTRA_TITLE));

        playFor(300);
        assertEquals(300, position());
        // Playing the track that is already playing starts it over from 0 and keeps it playing.
        send("PLAY", TRACKS[0], "Low tone");
        assertEquals(0, position());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void playAfterTheEndPlaysAgainAndANewTrackTakesNoOldTitle() throws Exception
    {
        send("PLAY", TRACKS[1], "Middle tone");
        // 5000 ms is the track's whole registered length, so the track completes.
        playFor(5000);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
        send("PLAY", TRACKS[1], "Middle tone");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(0, position());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Middle tone (Playing)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Without a title extra, the track's URI string is used as its title.
        send("PLAY", TRACKS[2], null);
        assertEquals(TRACKS[2], service.getCurrentTitle());
    }

    @Test
    public void pauseAndNoisyAudioPauseAndStopGivesTheFocusBack()
    {
        send("PLAY", TRACKS[0], "Low tone");
        send("PAUSE", null, null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY", null, null);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);

        // The noisy broadcast goes through the system broadcast path, not onStartCommand, and
        // still pauses playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        send("PLAY", null, null);
        send("STOP", null, null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipGoesToTheNextTrackAndRewindToTheStart() throws Exception
    {
        // The description and type arrays hold three nulls; only paths and titles matter here.
        AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("tones", "Tones")
                .addTracks(TRACKS, new String[] { "Low tone", "Middle tone", "High tone" }, new String[3], new String[3]).build());
        send("PLAY", TRACKS[2], "High tone");
        // From the last of three tracks SKIP wraps to the first, then goes on to the second.
        send("SKIP", null, null);
        assertEquals("Low tone", service.getCurrentTitle());
        send("SKIP", null, null);
        assertEquals("Middle tone", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);

        playFor(400);
        send("REWIND", null, null);
        assertEquals(0, position());
    }

    @Test
    public void urlPlaysTheAddressAndConditionalActionsActOnlyInTheirState()
    {
        String address = "http://localhost/stream.wav";
        // The stream address is registered like the tracks so the shadow player accepts it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, Uri.parse(address)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        send("URL", address, null);
        assertEquals(address, service.getCurrentTitle());
        // Ignored while playing: the title stays the address and the given track is not played.
        send("PLAY_IF_PAUSED", TRACKS[1], "Middle tone");
        assertEquals(address, service.getCurrentTitle());

        send("PAUSE_IF_PLAYING", null, null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        // A second PAUSE_IF_PLAYING finds nothing playing and leaves the state Paused.
        send("PAUSE_IF_PLAYING", null, null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED", null, null);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void bindingHandsBackTheService()
    {
        // onBind returns a binder whose getService gives back this same instance.
        assertSame(service, ((AudioCacheBinder<?>)service.onBind(new Intent())).getService());
    }
}
