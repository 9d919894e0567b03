package com.mivorio.dev640283.app692965;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that keeps each list preference's summary in step with its stored value while
 * the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Throws if called before super.onCreate has created the preference manager. The old screen is
     * handed off only when the screen actually changes. Message 1 is posted only if none is
     * already queued, so repeated calls do not stack messages.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen s = this.a_4.a(d_3, this.a_4.c);

        boolean screenChanged = false;
        PreferenceManager preferenceManager = this.a_4;
        if (s != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }

            preferenceManager.c = s;
            screenChanged = true;
        }

        // Mark the new screen and request it to be bound
        if (screenChanged && s != null) {
            b = true;
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Throws ClassCastException if the "DEFAULT_PLAY_MODE" preference is not a ListPreference.
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The change listener is registered only between onResume and onPause, so anything missed
        // while paused is applied here.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no preference on this screen, and preferences that are not lists, are ignored.
        Preference preference = a(key);

        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }
}
