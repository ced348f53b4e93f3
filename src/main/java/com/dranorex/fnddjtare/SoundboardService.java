/*
 * Drives media playback through members inherited from AudioService, supplying its own action
 * strings, audio attributes and focus handling. onStartCommand maps each incoming action to an
 * inherited playback call, and play first seeks back to the start when something is already
 * playing. Audio focus goes through focusManager, using one cached AudioFocusRequest on Android O
 * and later and the music stream before that. A receiver registered in onCreate and removed in
 * onDestroy pauses playback when audio is about to become noisy.
 */
package com.dranorex.fnddjtare;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**************************************************************************************************/
/**************************************************************************************************/

public class SoundboardService extends AudioService
{
    // ---------------------------------------------------------------------------------------------
    // Fields.
    // ---------------------------------------------------------------------------------------------

    protected AudioFocusRequest focusRequest = null;
    /**
     * ACTION_AUDIO_BECOMING_NOISY is sent when output is about to move to the speaker, for example
     * when headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // The intent goes straight to onStartCommand rather than through the system, so it
                // takes the same PAUSE branch as an external intent.
                Intent pauseIntent = new Intent("com.dranorex.fnddjtare.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.dranorex.fnddjtare.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Overriden AudioService Members.
    // ---------------------------------------------------------------------------------------------

    @Override
    final int getMode()
    {
        // AudioAttributes usage and content type constants marking this playback as media music.
        return AudioAttributes.USAGE_MEDIA;
    }
    @Override
    final int getPlaybackType()
    {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }
    /**
     * This service does nothing extra when the data source or title changes, nor in the
     * completion, error, pause and stop hooks below.
     */
    @Override
    protected final void onDataSourceChanged(String dataSource, long completionPercentage)
    {
    }
    @Override
    protected final void onTitleChanged(String title)
    {
    }
    /**
     * Each action string returned here must equal the one onStartCommand compares against, or that
     * action falls through unhandled.
     */
    @Override
    public final String getPlayAction()
    {
        return "com.dranorex.fnddjtare.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction()
    {
        return "com.dranorex.fnddjtare.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction()
    {
        return "com.dranorex.fnddjtare.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction()
    {
        return "com.dranorex.fnddjtare.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction()
    {
        return "com.dranorex.fnddjtare.soundboard.action.REWIND";
    }
    @Override
    final void play(Intent intent)
    {
        // Restart from the beginning when a sound is already playing.
        if (this.playbackState == PlaybackState.Playing)
        {
            // With no player controls, or controls that cannot seek, super.play runs without
            // resetting the sound.
            if (this.playerControls != null)
            {
                if (this.playerControls.supports(PlayerControls.PlayerCapability.SEEK_TO))
                    this.playerControls.seekTo(0);
            }
        }
        super.play(intent);
    }
    @Override
    protected final void onPlaybackCompleted()
    {
    }
    @Override
    protected final void onPlaybackError()
    {
    }
    @Override
    protected final void onPlaybackPaused()
    {
    }
    @Override
    protected final void onPlaybackStopped()
    {
    }
    @Override
    final AudioFocusRequest buildFocusRequest()
    {
        // Built once and cached, so requestFocus and abandonFocus hand the same object to
        // focusManager; here it is only called on Android O and later, where AudioFocusRequest
        // exists.
        if (this.focusRequest == null)
        {
            AudioAttributes attrs = getAudioAttributes();
            // Asks for full focus, lets focus be granted later instead of refused, and pauses
            // rather than being ducked.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusManager)
                    .build();
        }
        return this.focusRequest;
    }
    @Override
    final void abandonFocus()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Focus becomes UNFOCUSED only if it was held and the release reports success;
            // otherwise focusState stays as it was.
            if ((this.focusState == FocusState.FOCUSED) && (this.focusManager != null) && (this.focusManager.releaseFocus(buildFocusRequest())))
                this.focusState = FocusState.UNFOCUSED;
        }
        else
        {
            if ((this.focusState == FocusState.FOCUSED) && (this.focusManager != null) && (this.focusManager.releaseFocus()))
                this.focusState = FocusState.UNFOCUSED;
        }
    }
    @Override
    final void requestFocus()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Does nothing when focus is already held, and a refused request leaves focusState
            // unchanged.
            if ((this.focusState != FocusState.FOCUSED) && (this.focusManager != null) && (this.focusManager.requestFocus(buildFocusRequest())))
                this.focusState = FocusState.FOCUSED;
        }
        else
        {
            // Before Android O focus is requested for the music stream instead of with a request
            // object.
            if ((this.focusState != FocusState.FOCUSED) && (this.focusManager != null) && (this.focusManager.requestFocus(
                    AudioManager.STREAM_MUSIC)))
                this.focusState = FocusState.FOCUSED;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Overriden Service Methods.
    // ---------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new AudioCacheBinder wrapping this service.
        return new AudioCacheBinder<SoundboardService>(SoundboardService.this);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // Registered on the application context, the same context onDestroy unregisters from;
            // a failed registration is caught so the service still starts.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ex)
        {
        }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, such as after a failed registration in onCreate, and the catch keeps
            // onDestroy from failing then.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        }
        catch (Exception ex)
        {
        }
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The state is set to Playing before playback starts; for a title Bell the notification
        // reads Bell, a space, then the audio_notification_playing string in parentheses.
        setPlaybackState(PlaybackState.Playing);
        String notification = getCurrentTitle();
        notification += " (" + getString(R.string.audio_notification_playing) + ")";
        showNotification(notification);
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent and unknown actions do nothing; START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        if (intent != null)
        {
            String action = intent.getAction();
            // PAUSE passes true to pause, while URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED go to
            // inherited methods that have no action getter here.
            if ("com.dranorex.fnddjtare.soundboard.action.PLAY".equals(action))
                play(intent);
            else if ("com.dranorex.fnddjtare.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.dranorex.fnddjtare.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.dranorex.fnddjtare.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.dranorex.fnddjtare.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.dranorex.fnddjtare.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("com.dranorex.fnddjtare.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.dranorex.fnddjtare.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        return Service.START_NOT_STICKY;
    } // onStartCommand

    // ---------------------------------------------------------------------------------------------
}

/**************************************************************************************************/
/**************************************************************************************************/
