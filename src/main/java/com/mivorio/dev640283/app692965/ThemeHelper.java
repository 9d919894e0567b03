package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.util.TypedValue;

/**
 * The theme's colour, the app's display name, and a screen's place in the dashboard's list.
 */
final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The theme's colorPrimary, or -1 when the theme has none. */
    static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /** The app's name, for texts that name the app; the colour is not used. */
    static String getDisplayName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The index of the screen's class name in the dashboard's list, -1 when it is not there. */
    static int getActivityIndex(Context context, String activityClassName) {
        String[] screens = context.getResources().getStringArray(R.array.activity_000_screens);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i].equals(activityClassName)) {
                return i;
            }
        }
        return -1;
    }

    /** The dashboard's title for the screen at index, "" for -1. */
    static String getActivityName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
