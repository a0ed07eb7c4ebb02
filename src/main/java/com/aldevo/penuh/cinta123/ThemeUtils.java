/*
 * Each helper resolves one attribute against the context's theme, or wraps a context in another
 * theme.
 */
package com.aldevo.penuh.cinta123;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttributeColor(Context context, int attr) {
        // Resolves a single attribute; colour 0 comes back when the theme sets none.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            values.recycle();
        }
    }

    /** The resource the attribute points at, 0 when the theme sets none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // yields the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // Wraps the given context rather than changing it, so the original keeps its own theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        // Goes through getAttributeColor, so the result is 0 when the theme sets none.
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when it sets none. */
    public static int getInactiveColor(Context context, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
