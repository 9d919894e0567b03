/*
 * Checks three app-wide settings outside the screen harness. They are the play-mode list
 * preference with its summary and default, the image decode format Glide was set up with, and the
 * intent that opens the app's store page.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void playModeChoiceShowsAsSummaryAndIsTheDefault() {
        // Builds the preferences screen directly from an explicit intent rather than from an
        // episode's menu.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class,
                new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class)).setup().get();
        assertEquals("Preferences", screen.getSupportActionBar().getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // This is the same key the harness writes when it switches a test to download mode.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // With nothing stored, the default play mode reads as STREAM.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // setValue stores the entry value, so both the summary and getDefaultPlayMode change
        // without reopening the screen.
        playMode.setValue("DOWNLOAD");

        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
    }

    @Test
    public void glideDecodesAsArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's private field is read by reflection; a field of another name makes this throw
        // NoSuchFieldException.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void storeLinkOpensThePlayPage() {
        new Market147168().runIntent(RuntimeEnvironment.getApplication());
        // Robolectric records the started activity instead of launching it, so the test can read
        // its action and data.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev640283.app692965"), started.getData());
    }
}
