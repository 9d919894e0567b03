package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from a theme named by a theme attribute, such as the toolbar's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the theme attribute points at, 0 when the theme does not set it. */
    static int resolveThemeAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the themed context, the colour titles are drawn in. */
    static int getTitleColor(Context themed) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }
}
