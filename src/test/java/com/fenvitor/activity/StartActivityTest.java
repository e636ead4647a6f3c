/*
 * Checks the storage-permission step that StartActivity runs on launch: the activity asks for
 * write access, and the answer decides where it goes. answer() plays the system dialog's part by
 * checking the request and feeding back a result. The shadow application is granted or denied the
 * permission first, so that the activity's own check agrees with the answer it receives.
 */
package com.fenvitor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenvitor.R;
import com.fenvitor.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    /** Answers the permission request the activity started, the way the system's dialog does. */
    private static void answer(StartActivity activity, int result) {
        // Takes the permission request from the queue of intents started for a result and checks
        // that it asks for storage alone, so a request for more permissions would fail here.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{STORAGE},
                ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void allowedOpensTheGuideOnFirstRunAndTheMainScreenLater() {
        StartActivity first = TestSupport.launch(StartActivity.class);
        // The permission is granted on the application before the answer, so the second launch
        // finds it held and does not ask again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(first, PackageManager.PERMISSION_GRANTED);
        assertEquals(GuideActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // permission kept: not asked again, straight to the main screen
        StartActivity later = TestSupport.launch(StartActivity.class);
        // With the permission kept and the first run done, the start screen goes to MainActivity
        // instead of the guide.
        assertEquals(MainActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void refusedShowsTheReasonAndCloses() {
        StartActivity activity = TestSupport.launch(StartActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A refusal is explained by this toast before the activity finishes.
        assertEquals(activity.getString(R.string.permission_write_external_storage),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
