/*
 * A soundboard variant of AudioService that supplies its own action strings, type id and
 * notification id. onStartCommand matches each start intent's action string and calls the matching
 * base playback operation. When the player is prepared, the state becomes Playing and a
 * notification shows the track name with the playing label in parentheses. A repeated play seeks
 * back to 0 so the sound restarts. The progress and playback hooks are empty, and START_NOT_STICKY
 * means the system does not restart the service after killing it.
 */
package com.mivorio.dev640283.app692965;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * The state is set before the notification text is built, so updateNotification sees Playing.
     */
    @Override public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);

        String playingMsg = getString(R.string.audio_notification_playing);
        String trackName = getNowPlayingText();

        showNotification(trackName + " (" + playingMsg + ")");
        updateNotification();
    }


    @Override final int typeId() {
        return 1;
    }


    /**
     * Android replaces a notification that is posted with the same id, so this value keeps this
     * service's notification separate only if no other notification uses 2.
     */
    @Override final int notificationId() {
        return 2;
    }


    /**
     * onStartCommand compares incoming intents with these getters, so changing an action string
     * here changes which intents it accepts.
     */
    @Override public final String getPlayAction() {
        return "com.mivorio.dev640283.app692965.soundboard.action.PLAY";
    }


    @Override public final String getPauseAction() {
        return "com.mivorio.dev640283.app692965.soundboard.action.PAUSE";
    }


    @Override public final String getStopAction() {
        return "com.mivorio.dev640283.app692965.soundboard.action.STOP";
    }


    @Override public final String getNextAction() {
        return "com.mivorio.dev640283.app692965.soundboard.action.SKIP";
    }


    @Override public final String getPreviousAction() {
        return "com.mivorio.dev640283.app692965.soundboard.action.REWIND";
    }


    @Override final void play(Intent intent) {
        // Restart the sound from the beginning if it is already playing
        if (state == PlaybackState.Playing) {
            // The seek happens only when the player reports SEEK_TO support; otherwise super.play
            // runs with the position unchanged.
            if ((player != null) && player.supports(PlayerControl.Capability.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }


    @Override protected final void onSourceChanged(String source) { }

    @Override protected final void onProgress(String source, long progress) { }

    @Override protected final void onPlaybackPaused() { }

    @Override protected final void onPlaybackStopped() { }

    @Override protected final void onPlaybackStarted() { }

    @Override protected final void onPlaybackCompleted() { }


    @Override final void resetModeIfIdle() {
        // Focus is requested only when not already FOCUSED and a focus helper exists; mode changes
        // only if that request returns true.
        if ((mode != AudioFocus.FOCUSED) && (focus != null) && focus.request(3)) {
            mode = AudioFocus.FOCUSED;
        }
    }


    @Override public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }


    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches nothing, does nothing; the service still
        // returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev640283.app692965.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.mivorio.dev640283.app692965.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev640283.app692965.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }
}
