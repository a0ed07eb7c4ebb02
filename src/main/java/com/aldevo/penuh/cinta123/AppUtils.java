package com.aldevo.penuh.cinta123;

import android.content.Context;

/**
 * The source the screens play from is the app itself; its id is the app label's string resource.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name shared in "listening to" texts; the app's label when the id names no string.
     */
    public static String getSourceName(Context context, int sourceId) {
        return sourceId != 0 ? context.getString(sourceId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
