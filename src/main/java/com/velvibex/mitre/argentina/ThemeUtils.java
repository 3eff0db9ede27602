package com.velvibex.mitre.argentina;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours from the current theme and from the toolbar theme (attribute toolbar_theme).
 */
public final class ThemeUtils {
    private static final int DARK_FOREGROUND = 0xDE000000;
    private static final int LIGHT_FOREGROUND = 0xFFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour of a theme attribute, e.g. colorPrimary; 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }

    /** True when the theme style themeResId is a light one (dark text and icons). */
    public static boolean isLightTheme(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.isLightTheme });
        boolean light = a.getBoolean(0, false);
        a.recycle();
        return light;
    }

    /** The colour of text and icons on a light or a dark theme. */
    public static int getForegroundColor(boolean lightTheme) {
        return lightTheme ? DARK_FOREGROUND : LIGHT_FOREGROUND;
    }

    /** activeColor dimmed for controls that are off: 38% opaque on light themes, 50% on dark. */
    public static int getInactiveColor(boolean lightTheme, int activeColor) {
        return (activeColor & 0x00FFFFFF) | (lightTheme ? 0x61000000 : 0x80000000);
    }
}
