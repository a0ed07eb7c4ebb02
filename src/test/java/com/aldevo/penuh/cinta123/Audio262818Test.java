/*
 * Checks that Audio262818 is a launcher activity and that its list shows every title of its
 * track-title array, in order.
 */
package com.aldevo.penuh.cinta123;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio262818Test {

    @Test
    public void opensFromTheManifestListingEveryTrackTitle() throws Exception {
        AppHost host = new AppHost();
        // The launcher check reads the manifest through the package manager.
        assertTrue(host.launcherActivities().contains(Audio262818.class));
        Audio262818 screen = host.launch(Audio262818.class).get();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> shown = new ArrayList<>();
        // Only attached child rows are read, so the check expects every track to fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio262818_track_titles)), shown);
    }
}
