// Stand-in for the ad network (see README): no ad is ever served.
package com.aldevo.penuh.cinta123;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad is ever served. The content ad area stays hidden, and the
 * loader only remembers the area it was given until it is released.
 */
public final class AdLoader {

    /**
     * The last area handed to loadContentAd; refresh() works on it until release() sets it back to
     * null.
     */
    private static LinearLayout adLayout;

    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        // Stored even when null, so a call with no layout leaves refresh() with nothing to act on.
        adLayout = layout;
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Asks for a new ad for the area; none comes, so the area stays hidden. */
    public static void refresh() {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void release() {
        // After this, refresh() does nothing until loadContentAd gives it a layout again.
        adLayout = null;
    }
}
