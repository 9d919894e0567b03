/*
 * Application subclass that enables multidex first. At startup it caches the app's resources and
 * context in static fields. It then forces the config singleton, the ad helper and the settings
 * singleton to initialize, in that order.
 */
package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
   private static Resources appResources;

   private static Context appContext;

   private a sdkInstance;

   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);

      // Must run in attachBaseContext, before any class from a secondary dex file is loaded.
      android.support.multidex.MultiDex.install(this);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      sdkInstance = a.a;

      appResources = getResources();

      appContext = getApplicationContext();

      // Reading the singleton instances makes sure they are created at startup.
      ConfigHolder configHolder = ConfigHolder.Holder.INSTANCE;
      configHolder = ConfigHolder.Holder.INSTANCE;
      configHolder = ConfigHolder.Holder.INSTANCE;
      configHolder = ConfigHolder.Holder.INSTANCE;

      AdHelper.init();

      SettingsHolder settingsHolder = SettingsHolder.Holder.INSTANCE;
      settingsHolder = SettingsHolder.Holder.INSTANCE;
   }
}
