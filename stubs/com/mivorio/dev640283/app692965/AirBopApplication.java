// Stand-in for the push-notification client's Application base class, which can't be had here:
// a plain Application, so MivorioApplication starts as written.
package com.mivorio.dev640283.app692965;

import android.app.Application;

public class AirBopApplication extends Application {
}
