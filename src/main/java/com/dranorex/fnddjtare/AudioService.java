package com.dranorex.fnddjtare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time through a MediaPlayer. The track is the intent's data (a path or URI)
 * and its title the TITLE extra. Subclasses give the actions, the audio attributes and the audio
 * focus handling, and are told of each change through the hooks.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    static final String TITLE_EXTRA = "com.dranorex.fnddjtare.extra.TITLE";
    private static final int NOTIFICATION_ID = 1;

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { UNFOCUSED, FOCUSED }

    /** The playlist that SKIP moves through, as loaded by PlaylistManager. */
    private static Playlist playlist;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected PlayerControls playerControls;
    protected FocusManager focusManager;
    protected FocusState focusState = FocusState.UNFOCUSED;
    private MediaPlayer player;
    private String dataSource;
    private String currentTitle = "";

    /** Takes a loaded playlist for playback. */
    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    /** Lets go of the base playlist that an expansion replaces. */
    static void onPlaylistExpanded(Playlist base)
    {
        if (playlist == base)
            playlist = null;
    }

    /** The seek control of the current player. */
    class PlayerControls
    {
        enum PlayerCapability { SEEK_TO }

        private final MediaPlayer mediaPlayer;

        PlayerControls(MediaPlayer mediaPlayer)
        {
            this.mediaPlayer = mediaPlayer;
        }

        /** Seeking needs a prepared player. */
        boolean supports(PlayerCapability capability)
        {
            return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
        }

        void seekTo(int millisecs)
        {
            mediaPlayer.seekTo(millisecs);
        }
    }

    /** Requests and releases the audio focus, and pauses when it is lost. */
    class FocusManager implements AudioManager.OnAudioFocusChangeListener
    {
        private final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request)
        {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType)
        {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean releaseFocus(AudioFocusRequest request)
        {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean releaseFocus()
        {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // A loss that is only for a while keeps the focus, so playback can go on after it.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                pause(true);
            else if (focusChange < 0)
                pause(false);
        }
    }

    abstract int getMode();
    abstract int getPlaybackType();
    protected abstract void onDataSourceChanged(String dataSource, long completionPercentage);
    protected abstract void onTitleChanged(String title);
    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();
    protected abstract void onPlaybackCompleted();
    protected abstract void onPlaybackError();
    protected abstract void onPlaybackPaused();
    protected abstract void onPlaybackStopped();
    abstract AudioFocusRequest buildFocusRequest();
    abstract void abandonFocus();
    abstract void requestFocus();

    AudioAttributes getAudioAttributes()
    {
        return new AudioAttributes.Builder().setUsage(getMode()).setContentType(getPlaybackType()).build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        focusManager = new FocusManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_playback", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy()
    {
        stop();
        super.onDestroy();
    }

    /**
     * Plays the intent's track; the track already set, or no track, resumes or keeps playing, or
     * plays again from its start once it has ended. A new track without a title is named by its
     * address.
     */
    void play(Intent intent)
    {
        String source = intent.getDataString();
        if (player != null && playbackState != PlaybackState.Stopped && (source == null || source.equals(dataSource)))
        {
            if (playbackState == PlaybackState.Paused)
            {
                setPlaybackState(PlaybackState.Playing);
                startPlayback();
            }
            return;
        }
        String title = intent.getStringExtra(TITLE_EXTRA);
        if (title == null)
            title = source == null || source.equals(dataSource) ? currentTitle : source;
        prepare(source != null ? source : dataSource, title);
    }

    /** Plays the address in the intent's data, from its start. */
    void playUrl(Intent intent)
    {
        String title = intent.getStringExtra(TITLE_EXTRA);
        prepare(intent.getDataString(), title != null ? title : intent.getDataString());
    }

    void pause(boolean releaseFocus)
    {
        if (playbackState == PlaybackState.Playing)
        {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            if (releaseFocus)
                abandonFocus();
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying()
    {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent)
    {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    void stop()
    {
        if (player != null)
        {
            player.release();
            player = null;
            playerControls = null;
            setPlaybackState(PlaybackState.Stopped);
            abandonFocus();
            stopForeground(true);
            onPlaybackStopped();
        }
    }

    /** Goes on to the next track of the playlist, after the last back to the first. */
    void skip()
    {
        Playlist current = playlist != null ? playlist : PlaylistManager.getCurrentPlaylist();
        if (current == null || current.tracks.isEmpty())
            return;
        int next = 0;
        for (int i = 0; i < current.tracks.size(); i++)
            if (current.tracks.get(i).path.equals(dataSource))
                next = (i + 1) % current.tracks.size();
        AudioItem track = current.tracks.get(next);
        prepare(track.path, track.title);
    }

    /** Goes back to the start of the current track. */
    void rewind()
    {
        if (playerControls != null && playerControls.supports(PlayerControls.PlayerCapability.SEEK_TO))
            playerControls.seekTo(0);
    }

    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
    }

    String getCurrentTitle()
    {
        return currentTitle;
    }

    void showNotification(String text)
    {
        Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    void startPlayback()
    {
        requestFocus();
        player.start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        setPlaybackState(PlaybackState.Playing);
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        setPlaybackState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        onPlaybackError();
        stop();
        return true;
    }

    private void prepare(String source, String title)
    {
        if (source == null)
            return;
        stop();
        player = new MediaPlayer();
        playerControls = new PlayerControls(player);
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        dataSource = source;
        onDataSourceChanged(source, 0);
        currentTitle = title;
        onTitleChanged(title);
        try
        {
            player.setDataSource(this, Uri.parse(source));
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            onPlaybackError();
            stop();
        }
    }
}
