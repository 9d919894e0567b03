/*
 * Builds the activity that the package's launch intent names and draws its whole decor view into
 * an ARGB_8888 bitmap, saved as PNG. It then walks the view tree depth first and prints each shown
 * text. The feed server stays open for the whole start and closes even when a step throws.
 */
package com.mivorio.dev640283.app692965;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (the manifest's Application, then the MAIN/LAUNCHER activity),
 * writes a picture of its screen to target/screens/launcher.png and prints the texts shown. The
 * podcasts' feed host, stubs/feeds, is served on 127.0.0.1:8089 meanwhile.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // try-with-resources closes the server after startApp, whether it returns or throws.
        try (StaticFileServer feeds = StaticFileServer.feeds()) {
            startApp();
        }
    }

    private void startApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName returns Class<?>, so the cast to an Activity type is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // visible() attaches the window so the decor view is laid out; a zero width or height
        // would make createBitmap throw.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under NATIVE graphics mode, draw renders real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/launcher.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + app.getClass().getSimpleName() + ", then " + launcher.getSimpleName()
                + "; screen written to " + out);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is hidden, so texts inside a hidden group
        // are skipped even though the walk still visits them.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
