package com.mivorio.dev640283.app692965;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

   /**
    * The body is empty, so this override does nothing.
    */
   @Override
   public final void a() {
   }
}
