/*
 * Preference fragment that loads no preferences: onCreatePreferences is final and empty, so
 * subclasses cannot add any there.
 */
package com.mivorio.dev640283.app692965;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

   @Override
   public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
   }
}
