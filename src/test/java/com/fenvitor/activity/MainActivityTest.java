/*
 * Builds MainActivity through its whole lifecycle, without the shared setup rule, and checks that
 * its five tab views exist and that five added fragments sit in the content frame.
 */
package com.fenvitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Fragment;

import com.fenvitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFiveTabsAndTheirFragments() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tabs = {R.id.tab_home, R.id.tab_server, R.id.tab_local, R.id.tab_favorite, R.id.tab_recent};
        for (int tab : tabs) {
            assertNotNull(activity.findViewById(tab));
        }
        int added = 0;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            // Only fragments that are added and placed in content_frame are counted, so a fragment
            // hosted in another container does not count toward five.
            if (f.isAdded() && f.getId() == R.id.content_frame) added++;
        }
        assertEquals(5, added);
    }
}
