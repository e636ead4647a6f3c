/*
 * Runs MainActivity alongside UDPService until the device's beacon leads to a logon, then takes
 * the network away and checks that the screen falls back. Logon state is read from static fields
 * on MainActivity and App, so each wait polls those fields. The server tab and the connection icon
 * are checked against that state in both directions.
 */
package com.fenvitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.service.UDPService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In a class of its own: UDPService keeps port 8662 for the life of the JVM. */
@RunWith(RobolectricTestRunner.class)
public class UDPLogonTest {

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    /**
     * Reads which drawable resource the image was built from, so the connection icon can be
     * compared by resource id.
     */
    private static int imageOf(MainActivity activity, int id) {
        ImageView image = activity.findViewById(id);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void beaconLogsOnOverSmbAndLostNetworkDisablesTheServerTab() {
        MainActivity activity = TestSupport.launch(MainActivity.class);
        Robolectric.buildService(UDPService.class).create();
        // the device's beacon comes every 2 s; the logon follows it
        TestSupport.waitFor(() -> MainActivity.beAuthed, 20000);
        assertEquals(MainActivity.MODE_DEVICE_SMB, activity.mDeviceMode);
        assertTrue(activity.findViewById(R.id.tab_server).isEnabled());
        assertEquals(R.mipmap.line_connect_success, imageOf(activity, R.id.mobile_to_mosaic));
        // the stand-in has a USB disk (sdb1) and answers the TCP status query
        TestSupport.waitFor(() -> activity.findViewById(R.id.quick_server_usb).isEnabled(), 20000);
        // App.hasTcpInterface turning true is awaited on its own, after the USB row is enabled.
        TestSupport.waitFor(() -> App.hasTcpInterface, 20000);

        // Wi-Fi lost: the system broadcasts the connectivity change
        Context context = RuntimeEnvironment.getApplication();
        // A null active network plus the connectivity broadcast tells the app that Wi-Fi is gone;
        // idling lets the receiver run before the logon state is checked.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertFalse(MainActivity.beAuthed);
        assertFalse(activity.findViewById(R.id.tab_server).isEnabled());
        assertEquals(R.mipmap.line_connect_fail, imageOf(activity, R.id.mobile_to_mosaic));
    }
}
