/*
 * Reads colors and resource ids from themes through single-attribute TypedArrays, each recycled in
 * a finally block. obtainTheme derives a styled theme whose result can be passed to the color
 * getters.
 */
package com.obnenex.mcruanzinho;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource id that the attribute names in the context's theme, 0 if it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // 0 is returned when the attribute is unset or is not a resource reference.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** A new theme: the context's theme with the style applied on top. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first keeps the context's own theme unchanged; force true lets the style
        // override values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getIconColor(Resources.Theme theme) {
        // When unset, a slightly translucent white is used.
        return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        // For the fallback, the active color keeps its RGB at half alpha, e.g. 0xFF2196F3 becomes
        // 0x802196F3.
        return getColor(theme, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    public static int resolveColor(Context context, int attr) {
        // 0 is fully transparent.
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
