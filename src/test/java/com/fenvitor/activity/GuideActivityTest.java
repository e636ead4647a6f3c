/*
 * Checks that the guide takes three button taps and that the button shows the done label before
 * the last one. Where the guide goes afterwards depends on how it was started: on a first run it
 * starts MainActivity, while an intent with the help action only finishes it.
 */
package com.fenvitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.fenvitor.R;
import com.fenvitor.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    /** Taps the button through every page; only the last tap may end the guide. */
    private static void pageThrough(GuideActivity activity) {
        Button button = activity.findViewById(R.id.guide_button);
        button.performClick();
        button.performClick();
        // The first two taps only turn pages, so the guide must still be open, and the button's
        // done label marks the last page.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.guide_done), button.getText().toString());
        button.performClick();
    }

    @Test
    public void firstRunEndsOnTheMainScreenAndFromHelpReturnsToHelp() {
        GuideActivity first = TestSupport.launch(GuideActivity.class);
        pageThrough(first);
        assertEquals(MainActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        Intent fromHelp = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)
                .setAction(GuideActivity.ACTION_FROM_HELP);
        GuideActivity again = TestSupport.launch(GuideActivity.class, fromHelp);
        pageThrough(again);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }
}
