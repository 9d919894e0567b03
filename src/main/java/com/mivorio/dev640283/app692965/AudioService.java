package com.mivorio.dev640283.app692965;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. Its state is broadcast as a PlaybackState name.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
