/*
 * Static helpers that look up values in a context's theme: a resource id through the theme,
 * colours through styled attributes with a fallback, and a context wrapped in another theme.
 */
package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, 0 when it is not set.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // still yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context wrapTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getTextColor(Context context) {
        return getColorAttr(context, android.R.attr.textColorPrimary);
    }

    static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * The colour of a theme attribute, black when it is not set.
     */
    static int getColorAttr(Context context, int attr) {
        return getColor(context, attr, 0xFF000000);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // With a one-element attribute array the colour sits at index 0; recycle in finally
        // returns the array even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
