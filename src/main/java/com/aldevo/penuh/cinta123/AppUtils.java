/*
 * Small static helpers shared by the screens: the id and display name of the source they play
 * from, and receiver registration for the app's own broadcasts. getSourceId and getSourceName work
 * as a pair, the name falling back to the package manager's label when the id is 0.
 */
package com.aldevo.penuh.cinta123;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The source the screens play from is the app itself; its id is the app label's string resource.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static int getSourceId(Context context) {
        // labelRes is 0 when the manifest gives no string resource for the label.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name shared in "listening to" texts; the app's label when the id names no string.
     */
    public static String getSourceName(Context context, int sourceId) {
        // For example an id of 0 goes to the package manager, which returns the label the manifest
        // gives; any other id is read as a string resource.
        return sourceId != 0 ? context.getString(sourceId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * Registers a receiver for the app's own broadcasts, which other apps' broadcasts do not
     * reach: not exported from Android 13, and before that only senders that hold the app's
     * signature permission.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // API level 33 is Android 13, where the flagged registerReceiver overload is available.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The null scheduler means onReceive runs on the main thread.
            context.registerReceiver(receiver, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
}
