/*
 * Robolectric tests of AudioService and SoundboardService driven the way the screens drive them:
 * each service is created directly, intents go straight to onStartCommand, and the main looper is
 * idled after each step so STATE_CHANGED, TRACK_CHANGED and ERROR broadcasts land in received.
 * ShadowMediaPlayer plays the sources registered in setUp, so the episode URLs are never fetched.
 * One test also runs SetRingtoneService on an episode's cache file.
 */
package com.mivorio.dev640283.app692965;

import static com.mivorio.dev640283.app692965.ScreenHarness.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playback services as the screens drive them: intents, the binder and their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Used only as data-source keys registered with ShadowMediaPlayer in setUp.
     */
    private static final String EPISODE_1 = "http://127.0.0.1:8089/Podcast27179/episode1.wav";
    private static final String EPISODE_2 = "http://127.0.0.1:8089/Podcast27179/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Bound cache, used to plant a downloaded file in one test.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenHarness.receive(received::add, P, "broadcast.STATE_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
        cache = ScreenHarness.boundCache();
        for (String url : new String[] {EPISODE_1, EPISODE_2}) {
            // MediaInfo(1000, 0): a 1000 ms track that prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private static Playlist twoEpisodes() {
        // Parallel arrays, one slot per track: uri, title and two further per-track strings.
        return new Playlist.PlaylistBuilder("Podcast27179/list", "Podcast").addTracks(new String[] {EPISODE_1, EPISODE_2},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build();
    }

    private <T extends AudioService> T bind(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        // Runs work that onCreate posted to the main thread before the test uses the service.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        // Explicit intent carrying a track index and player type 2; the tests pass -1 where they
        // pick no track, and the call goes to the service directly.
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Searches from the end, so the most recent matching broadcast wins; null when none
        // matched.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return last("broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE");
    }

    private void complete(AudioService service) {
        // Fires the player's completion listener as if the current track had reached its end.
        shadowOf(service.player.mediaPlayer).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSkipsWrapsAndStopsAPlaylist() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(twoEpisodes());
        service.playerType = 2;
        service.setAutoStart(true);

        send(service, service.getPlayAction(), 0);
        assertEquals(DataSource.toDataSource(EPISODE_1), shadowOf(service.player.mediaPlayer).getDataSource());
        assertEquals("Playing", lastState());
        Intent playing = last("broadcast.STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals(EPISODE_1, ((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        // No cached copy exists in this test, so the episode plays from its uri.
        assertTrue(service.isStreaming());

        send(service, service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        // Playing on asks again for the audio focus that the pause gave up.
        send(service, service.getPlayAction(), -1);
        assertEquals("Playing", lastState());
        assertEquals(AudioService.AudioFocus.FOCUSED, service.mode);

        send(service, service.getNextAction(), -1);
        assertEquals(1, last("broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("Playing", lastState());

        // Completing the last track with no repeat mode set ends playback in Stopped.
        complete(service);
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 1);
        // With ALL_TRACKS, completing track 1, the last one, wraps to track 0 and keeps playing.
        complete(service);
        assertEquals(0, service.currentTrackIndex);
        assertEquals("Playing", lastState());

        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void playsTheCachedFileWhenTheCacheHasTheEpisode() throws Exception {
        File file = new File(cache.generatePath(EPISODE_2));
        file.getParentFile().mkdirs();
        // An empty file at the cache's path for episode 2, recorded as its path and flagged
        // downloaded, so playback picks it over the uri.
        new FileOutputStream(file).close();
        cache.setPath(EPISODE_2, file.getAbsolutePath());
        cache.setDownloaded(EPISODE_2, true);
        // The shadow player needs media info for the file path too, since that path becomes the
        // data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = bind(AudioService.class);
        service.setPlaylist(twoEpisodes());

        send(service, service.getPlayAction(), 1);

        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(service.player.mediaPlayer).getDataSource());
        assertTrue(service.isPlayingLocal());
    }

    @Test
    public void aSourceThatFailsToPrepareEndsInError() {
        // Preparing EPISODE_1 throws, and the error message names the track's title, One.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_1), new java.io.IOException("unreachable"));
        AudioService service = bind(AudioService.class);
        service.setPlaylist(twoEpisodes());

        send(service, service.getPlayAction(), 0);

        assertEquals("Unable to play One", last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void soundboardPlaysAUrlAndFollowsItsActions() {
        SoundboardService service = bind(SoundboardService.class);
        // The URL action takes its source from the URL extra instead of a playlist.
        Intent url = new Intent(P + "soundboard.action.URL", null, app, SoundboardService.class);
        url.putExtra(P + "extra.URL", EPISODE_1);
        service.onStartCommand(url, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(EPISODE_1), shadowOf(service.player.mediaPlayer).getDataSource());
        assertEquals("Playing", lastState());
        assertEquals(1, service.getPlayerType());

        send(service, P + "soundboard.action.PAUSE", -1);
        assertEquals("Paused", lastState());
        send(service, P + "soundboard.action.PLAY", -1);
        assertEquals("Playing", lastState());
        send(service, P + "soundboard.action.STOP", -1);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void setsACachedEpisodeAsTheDefaultSoundOrReportsAnError() throws Exception {
        AudioItem item = twoEpisodes().getItem(0);
        // Writes three bytes at the path where openSource reads an item that is neither an asset
        // nor local: the cache path AudioCacheMap derives from the uri.
        File file = new File(new AudioCacheMap().generatePath(item.uri));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        // Notification type, so the copy goes to the notifications folder.
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        ScreenHarness.runIntentService(intent);

        assertTrue(last("SetRingtoneService.RINGTONE_SET") != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // The same intent with episode 2, which has no cached file: opening the source fails and
        // ERROR carries that failure's message.
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", twoEpisodes().getItem(1));
        ScreenHarness.runIntentService(intent);
        assertFalse(last("SetRingtoneService.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
    }
}
