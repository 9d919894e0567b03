/*
 * Plays a Playlist in the background with one MediaPlayer at a time. PLAY, PAUSE, STOP, SKIP and
 * REWIND intents arrive in onStartCommand, and play and the track moves all end in load. load
 * builds a fresh player, picks an asset, a local file, a cached file or the URL, and prepares it
 * asynchronously. The prepared callback seeks and starts the player, after which a one-second tick
 * broadcasts the position until the state leaves Playing. Every state change passes through
 * setPlaybackState, which mirrors it into the playlist, broadcasts it and refreshes the
 * notification.
 */
package com.mivorio.dev640283.app692965;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: an episode's file from the download cache
 * when the cache has it, else its URL. Screens drive it with intents and through its binder, and
 * follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Action, extra and broadcast names all begin with this prefix, and senders and receivers must
     * use the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev640283.app692965.";
    private static final String CHANNEL_ID = "playback";

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** One MediaPlayer and what it can do: a live stream can neither seek nor pause. */
    static final class PlayerControl {
        enum Capability { SEEK_TO, PAUSE }

        final MediaPlayer mediaPlayer;
        private final boolean live;

        PlayerControl(MediaPlayer mediaPlayer, boolean live) {
            this.mediaPlayer = mediaPlayer;
            this.live = live;
        }

        /**
         * The capability argument is not consulted: a non-live player answers true for both
         * capabilities, a live one false for both.
         */
        boolean supports(Capability capability) {
            return !live;
        }

        void seekTo(int ms) {
            mediaPlayer.seekTo(ms);
        }

        void start() {
            mediaPlayer.start();
        }

        void pause() {
            mediaPlayer.pause();
        }

        void release() {
            mediaPlayer.release();
        }

        int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        int getDuration() {
            return mediaPlayer.getDuration();
        }
    }

    /** Audio focus for the music stream, with the focus modes the service keeps. */
    static final class AudioFocus {
        /**
         * These are the values the mode field holds; focusListener, pause, stop and
         * resetModeIfIdle write it.
         */
        static final int NO_FOCUS_NO_DUCK = 0;
        static final int NO_FOCUS_CAN_DUCK = 1;
        static final int FOCUSED = 2;

        private final AudioManager audioManager;
        private final AudioManager.OnAudioFocusChangeListener listener;

        AudioFocus(Context context, AudioManager.OnAudioFocusChangeListener listener) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.listener = listener;
        }

        /**
         * True only when the system grants the gain request; on a refusal resetModeIfIdle leaves
         * mode unchanged.
         */
        boolean request(int streamType) {
            return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandon() {
            return audioManager.abandonAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /**
     * Starts at typeId() and is replaced by any PLAYER_TYPE extra in a PLAY intent, even a
     * deferred one; STATE_CHANGED reports it.
     */
    int playerType = typeId();
    /**
     * -1 until a track is loaded; load sets it and loadUrl resets it to -1.
     */
    int currentTrackIndex = -1;
    PlaybackState state = PlaybackState.Stopped;
    PlayerControl player;
    AudioFocus focus;
    int mode = AudioFocus.NO_FOCUS_NO_DUCK;

    private Playlist playlist;
    private boolean autoStart;
    /**
     * True from the prepared callback until releasePlayer; getDuration and seekTo touch the player
     * only while it is set.
     */
    private boolean prepared;
    /**
     * True only when load fell through to the item's own URL: not an asset, not a local file, not
     * a cached copy.
     */
    private boolean streaming;
    /**
     * Milliseconds to seek to once the player is prepared; the prepared listener applies this
     * value and then clears it.
     */
    private int startPosition;
    /**
     * A PLAY that arrived while there was no playlist, or an empty one, held until
     * setAutoStart(true).
     */
    private Intent pendingPlay;
    private AudioCacheService audioCache;
    /**
     * Created on the thread that creates the service, so progressTick runs on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself only while Playing, so leaving that state ends the chain.
            // Example: started at 0 s, it broadcasts near 0, 1 and 2 s until a pause.
            if (state == PlaybackState.Playing && player != null) {
                onProgress(getCurrentItem().uri, player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Seeks to the start position, then starts the player if asked to and reports it prepared. */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A live stream cannot seek, so a start position requested for it is dropped here.
            if (startPosition > 0 && player.supports(PlayerControl.Capability.SEEK_TO)) {
                player.seekTo(startPosition);
            }
            // Cleared so that the next prepare does not reuse it.
            startPosition = 0;
            // Without autoStart the track is ready but not started, and it shows as Paused.
            if (autoStart) {
                player.start();
                // This calls the service's own onPrepared, which sets Playing and puts the service
                // in the foreground.
                AudioService.this.onPrepared(mp);
            } else {
                setPlaybackState(PlaybackState.Paused);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, audioCache is null and load streams every remote track from its
            // URL.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            // A transient can-duck loss only records the mode; every other loss pauses and gives
            // up focus.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                mode = AudioFocus.FOCUSED;
            } else {
                mode = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                        ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
                if (change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    pauseIfPlaying();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any command can reach the service.
        focus = new AudioFocus(this, focusListener);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTick);
        releasePlayer();
        focus.abandon();
        // Pairs with the bindService call in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action other than the five, is ignored. START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    int typeId() {
        return 2;
    }

    /**
     * The same id is used in startForeground and in notify, so updateNotification replaces the
     * foreground notification.
     */
    int notificationId() {
        return 1;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    void setPlaybackState(PlaybackState newState) {
        state = newState;
        // The list's copy is what the screens' rows and context menus read.
        if (playlist != null) {
            playlist.state = newState;
        }
        // Sent on every call, even when the state did not change; CURRENT_ITEM is the empty item
        // when nothing is loaded.
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
        updateNotification();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Plays as soon as the player is prepared, and runs a PLAY that came before the playlist. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        // pendingPlay is cleared before the replay; if the playlist is still empty, play stores
        // the intent again.
        if (autoStart && pendingPlay != null && playlist != null) {
            Intent intent = pendingPlay;
            pendingPlay = null;
            play(intent);
        }
    }

    /** The loaded item; never null. */
    public AudioItem getCurrentItem() {
        // Falls back to the shared empty item, which hasTrack detects by identity.
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasTrack() {
        return getCurrentItem() != AudioItem.empty();
    }

    public String getNowPlayingText() {
        return hasTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public int getPosition() {
        // -1 when no player exists, as after stop or a failed load.
        return player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // 0 before prepare, so an unprepared player is never asked.
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        // Before prepare, or on a live stream, the position is stored instead. Example:
        // seekTo(30000) while Preparing sets startPosition to 30000, and the prepared listener
        // then seeks to 30 s.
        if (prepared && player.supports(PlayerControl.Capability.SEEK_TO)) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public boolean isPlayingLocal() {
        return hasTrack() && !streaming;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Plays TRACK_INDEX (-1: the current track, or the first) from SEEK_TO, or resumes it. */
    void play(Intent intent) {
        // Read before the playlist check, so a deferred PLAY still records its player type.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        if (playlist == null || playlist.size() == 0) {
            pendingPlay = intent;
            return;
        }
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0);
        // -1 means the current track if the playlist holds it, else the first track.
        if (index == -1) {
            index = playlist.isValidIndex(currentTrackIndex) ? currentTrackIndex : 0;
        }
        autoStart = true;
        resetModeIfIdle();
        // Three cases: the same track while Paused resumes in place; another track, or any track
        // while Stopped, loads afresh; the same track while Playing or Preparing is left alone.
        // Example: paused on track 2, a PLAY with index -1 resumes track 2.
        if (index == currentTrackIndex && state == PlaybackState.Paused) {
            if (seekTo > 0) {
                seekTo(seekTo);
            }
            player.start();
            playerStarted();
        } else if (index != currentTrackIndex || state == PlaybackState.Stopped) {
            load(index, seekTo);
        }
    }

    void pause(boolean abandonFocus) {
        // A live stream cannot pause, so for it this does nothing and the state stays Playing.
        if (state == PlaybackState.Playing && player.supports(PlayerControl.Capability.PAUSE)) {
            player.pause();
            handler.removeCallbacks(progressTick);
            // mode drops to no focus only when the abandon is granted.
            if (abandonFocus && focus.abandon()) {
                mode = AudioFocus.NO_FOCUS_NO_DUCK;
            }
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** The next track. */
    void skip() {
        if (playlist != null && hasTrack()) {
            // advance works from the playlist's own index, so that index is set to the loaded
            // track first. If advance leaves the index where it was, nothing is loaded and the
            // current track keeps playing.
            int before = currentTrackIndex;
            playlist.setCurrentIndex(before);
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            if (playlist.getCurrentIndex() != before) {
                autoStart = true;
                load(playlist.getCurrentIndex(), 0);
            }
        }
    }

    /** The previous track. */
    void rewind() {
        if (playlist != null && hasTrack()) {
            playlist.setCurrentIndex(currentTrackIndex);
            playlist.previous();
            // Unlike skip, this always loads, so when previous() stays on the same index the
            // current track restarts from 0.
            autoStart = true;
            load(playlist.getCurrentIndex(), 0);
        }
    }

    void stop() {
        handler.removeCallbacks(progressTick);
        // The player is released before the state broadcast, so receivers of Stopped find no
        // prepared player. stopForeground removes the notification, and updateNotification does
        // not post it again while Stopped.
        releasePlayer();
        if (focus != null && focus.abandon()) {
            mode = AudioFocus.NO_FOCUS_NO_DUCK;
        }
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /** Plays the URL sent under the URL extra as a list of its own. */
    void loadUrl(Intent intent) {
        String url = intent.getStringExtra(PREFIX + "extra.URL");
        if (url != null) {
            // A one-track list with the URL as both uri and title, an empty description and the
            // remote type.
            setPlaylist(new Playlist.PlaylistBuilder(this).addTracks(new String[]{url}, new String[]{url},
                    new String[]{""}, new String[]{"remote"}).build());
            // -1 marks that nothing from the new list is loaded yet.
            currentTrackIndex = -1;
            play(intent);
        }
    }

    void resetModeIfIdle() {
        // Focus is requested only from Stopped or Paused; a refusal leaves mode as it was, and
        // playback goes ahead anyway.
        if ((state == PlaybackState.Stopped || state == PlaybackState.Paused)
                && focus.request(AudioManager.STREAM_MUSIC)) {
            mode = AudioFocus.FOCUSED;
        }
    }

    void showNotification(String text) {
        // onPrepared calls this each time a track starts, keeping the service in the foreground
        // while it plays.
        startForeground(notificationId(), buildNotification(text));
    }

    void updateNotification() {
        // Skipped while Stopped, so the notification that stop removed is not posted again.
        if (state != PlaybackState.Stopped) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(notificationId(), buildNotification(getNowPlayingText()));
        }
    }

    protected void onSourceChanged(String source) {
        Intent intent = broadcastIntent("TRACK_CHANGED");
        // TRACK_CHANGED carries the index that load has just set.
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", currentTrackIndex);
        sendBroadcast(intent);
        sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
    }

    protected void onProgress(String source, long progress) {
        Intent intent = broadcastIntent("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.FILE", source);
        // The position in ms is narrowed to int for the extra.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) progress);
        sendBroadcast(intent);
    }

    /**
     * No-op hooks, run after pause, stop and start.
     */
    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackStarted() {
    }

    /** Moves on by the playlist's repeat and shuffle modes; at the end of the list it stops. */
    protected void onPlaybackCompleted() {
        if (playlist == null) {
            return;
        }
        // ONE_TRACK reloads the same index from the start.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            load(currentTrackIndex, 0);
            return;
        }
        int before = currentTrackIndex;
        playlist.setCurrentIndex(before);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        // Shuffle reloads even when advance picked the same index; otherwise an unchanged index
        // loads nothing, and onCompletion then stops.
        if (playlist.getCurrentIndex() != before || playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            load(playlist.getCurrentIndex(), 0);
        }
    }

    /** The player was prepared and has started: the state and notification follow. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        playerStarted();
        showNotification(getNowPlayingText());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTick);
        onPlaybackCompleted();
        // A load by onPlaybackCompleted leaves the state at Preparing; the state is still Playing
        // only when nothing was loaded, and then the service stops.
        if (state == PlaybackState.Playing) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendError();
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void playerStarted() {
        setPlaybackState(PlaybackState.Playing);
        onPlaybackStarted();
        // Removing before posting keeps a single tick chain when a start runs twice, as on a
        // resume.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    /** Loads the track at index and prepares it: an asset, a local file, the cached file or the URL. */
    private void load(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // A missing item returns before anything is released, so the current track keeps its
        // player.
        if (item == null) {
            return;
        }
        handler.removeCallbacks(progressTick);
        releasePlayer();
        // The index is set before onSourceChanged, so TRACK_CHANGED reports the new track.
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        startPosition = seekTo;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Every load gets a new MediaPlayer; the old one was released above.
        player = new PlayerControl(mediaPlayer, item.type.isLiveStream());
        streaming = false;
        try {
            if (item.isAsset()) {
                // Example: folder audio and uri a.mp3 open audio/a.mp3; a null or empty folder
                // uses the uri alone.
                String name = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(name);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                fd.close();
            } else if (item.isLocal()) {
                mediaPlayer.setDataSource(item.uri);
            } else if (audioCache != null && audioCache.isCached(item.uri)) {
                mediaPlayer.setDataSource(audioCache.getFilePath(item.uri));
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
            onSourceChanged(item.uri);
            setPlaybackState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            sendError();
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so getDuration and seekTo treat the next player as
        // unprepared.
        prepared = false;
    }

    private void sendError() {
        Intent intent = broadcastIntent("ERROR");
        // The message names the current track through the now-playing text.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText()));
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        // setPackage confines delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        return intent;
    }

    private Notification buildNotification(String text) {
        // From API 26 a notification needs a channel; the call repeats on every build and reuses
        // the same channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The notification is ongoing only while Playing, so a paused one can be dismissed.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(state == PlaybackState.Playing)
                .build();
    }
}
