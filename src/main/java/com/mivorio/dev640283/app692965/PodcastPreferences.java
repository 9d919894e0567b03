/*
 * Settings screen that places PodcastPreferencesFragment in the layout's content container and
 * sets up a toolbar action bar whose home button closes the activity. The static
 * getDefaultPlayMode reads the "DEFAULT_PLAY_MODE" value that the fragment's list preference
 * edits, falling back to STREAM.
 */
package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        // Looked up after setContentView; it becomes the support action bar only if the layout has
        // it, and the settings below are skipped when no action bar exists.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    /**
     * Returns STREAM when the key is unset; a stored value that names no PlaybackMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode playbackMode = PlaybackMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String playbackName = prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name());
            playbackMode = PlaybackMode.valueOf(playbackName);
        }
        return playbackMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the activity instead of navigating to a parent screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }


}
