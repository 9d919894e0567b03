/*
 * Robolectric checks of start-up: the launcher intent opens the dashboard, whose list names seven
 * podcasts and starts the chosen one's screen; Up from a screen whose parent is reachable starts
 * the dashboard; and AdHelper runs its action and shows a banner that hides later. ChildScreen is
 * a minimal activity that supplies MivorioActivity with its parent check and parent list.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.view.MenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A screen as the podcast screens are: its parent is the dashboard. */
    public static class ChildScreen extends MivorioActivity {
        private static final ParentChecker parentChecker = new ParentChecker();

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    @Test
    public void launcherListsThePodcastsAndStartsTheChosenScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Dashboard000.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);

        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class, launch).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        // Titles run from Podcast 27179 to Podcast 27185, seven consecutive numbers, so position 2
        // below is Podcast 27181.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Podcast 27179", list.getAdapter().getItem(0));
        assertEquals("Podcast 27185", list.getAdapter().getItem(6));

        // No child view is needed; position 2 and id 2 select the third entry.
        list.performItemClick(null, 2, 2);
        Intent started = Shadows.shadowOf(dashboard).getNextStartedActivity();
        assertEquals("com.mivorio.dev640283.app692965.Podcast27181", started.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenWithAReachableParentStartsTheDashboard() {
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
        MenuItem home = new org.robolectric.fakes.RoboMenuItem(android.R.id.home);

        // True means the home item was handled here rather than passed on.
        assertTrue(screen.onOptionsItemSelected(home));
        ScreenHarness.assertStartedTheDashboard(screen);
    }

    @Test
    public void adHelperRunsTheActionAndShowsTheBanner() {
        Activity activity = Robolectric.buildActivity(Dashboard000.class).setup().get();
        final boolean[] ran = {false};
        // ran is checked with no looper idle in between, so launch must run the action before it
        // returns.
        AdHelper.launch(activity, new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        assertTrue(ran[0]);

        // The container is attached under the activity's content view before the banner is loaded
        // into it.
        LinearLayout container = new LinearLayout(activity);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
        AdHelper.loadBanner(activity, container);
        assertEquals(1, container.getChildCount());
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());

        // Advancing the main looper's clock by 21 seconds runs the delayed work due by then, after
        // which the banner view is hidden.
        ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(android.view.View.GONE, container.getChildAt(0).getVisibility());
    }
}
