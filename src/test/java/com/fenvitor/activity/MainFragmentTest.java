/*
 * Checks the home tab's shortcuts with and without a logged-on device. The local photo shortcut
 * shows LocalFragment on the Photos folder. A device shortcut leads to Wi-Fi settings when not
 * logged on, or to the server tab's Videos when logged on. The internet icon shows a tip without a
 * login, and otherwise picks the TCP or the HTTP setup screen from App.hasTcpInterface.
 */
package com.fenvitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.provider.Settings;
import android.widget.TextView;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.settings.ConnectToInternetActivity;
import com.fenvitor.activity.settings.TcpConnectToInternetActivity;
import com.fenvitor.fragment.LocalFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shortcuts of the home tab. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    private static String title(Fragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.titlebar_title)).getText().toString();
    }

    private static String nextStarted(MainActivity activity) {
        // Gives the class name of the activity started last, for tests that expect one to have
        // been started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutTheDeviceLocalShortcutsOpenTheFolderAndDeviceOnesAskForWifi() {
        MainActivity activity = TestSupport.launch(MainActivity.class);
        activity.findViewById(R.id.quick_local_photo).performClick();
        TestSupport.idle();
        LocalFragment local = null;
        // Keeps the last LocalFragment the fragment manager lists.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof LocalFragment) local = (LocalFragment) f;
        }
        assertTrue(local.isVisible());
        assertEquals("Photos", title(local));

        // The device shortcuts are on the home tab, so the test returns to it first.
        activity.findViewById(R.id.tab_home).performClick();
        activity.findViewById(R.id.quick_server_video).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.icon_internet).performClick();
        assertEquals(activity.getString(R.string.tip_auth_need), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOnDeviceShortcutsOpenTheServerTabAndTheInternetIconItsSetup() {
        MainActivity activity = TestSupport.mainLoggedOn();
        activity.findViewById(R.id.quick_server_video).performClick();
        TestSupport.idle();
        assertTrue(activity.mServerFragment.isVisible());
        // The server title is awaited and checked only by its prefix, since it changes to Videos
        // once the server tab has loaded.
        TestSupport.waitFor(() -> title(activity.mServerFragment).startsWith("Videos"), 20000);

        activity.findViewById(R.id.tab_home).performClick();
        // Waits until the app reports the TCP interface, so the first tap takes the TCP path.
        TestSupport.waitFor(() -> App.hasTcpInterface, 20000);
        activity.findViewById(R.id.icon_internet).performClick();
        assertEquals(TcpConnectToInternetActivity.class.getName(), nextStarted(activity));
        // a device without the TCP interface is set up over HTTP
        App.hasTcpInterface = false;
        activity.findViewById(R.id.icon_internet).performClick();
        assertEquals(ConnectToInternetActivity.class.getName(), nextStarted(activity));
    }
}
