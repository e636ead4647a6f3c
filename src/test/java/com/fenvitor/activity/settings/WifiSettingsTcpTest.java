/*
 * Drives the TCP-based Wi-Fi and bridge screens and checks each outcome on the device's web admin
 * pages. Like the web-admin tests, it saves the prior values for the rule to restore. It waits for
 * the tip_tcp_over toast as the sign that a save is done. It also checks the scan list after a
 * bridge has been set, and what happens when the screen is left while a scan is running.
 */
package com.fenvitor.activity.settings;

import static com.fenvitor.DeviceSupport.adminPage;
import static com.fenvitor.DeviceSupport.clickSave;
import static com.fenvitor.DeviceSupport.input;
import static com.fenvitor.DeviceSupport.wifiSettings;
import static com.fenvitor.TestSupport.items;
import static com.fenvitor.TestSupport.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvitor.DeviceSupport;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.utils.ProgressUtils;

import org.jsoup.nodes.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Map;

/**
 * The device's Wi-Fi name and password, and its bridge to the internet, over the
 * device's TCP protocol (the stand-in on MySocketUtil.PORT); the result is read back from the
 * device's web admin pages. What a test changes on the stand-in is put back.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingsTcpTest {

    private Map<String, String> restoreWifi;
    private String restoreBridge;

    @Rule
    public final TestRule setUpAndTearDown = DeviceSupport.adminSetUpAndTearDown(() -> restoreWifi, () -> restoreBridge);

    @Test
    public void changesTheDeviceWifiNameAndPassword() throws IOException {
        Document before = adminPage("/quick/wifi_basic.asp");
        restoreWifi = wifiSettings(before);

        TcpChangePasswordActivity activity = TestSupport.launch(TcpChangePasswordActivity.class);
        EditText ssid = activity.findViewById(R.id.ssid);
        EditText password = activity.findViewById(R.id.wifi_password);
        // The name field fills once the device's reply arrives; until then it is empty.
        TestSupport.waitFor(() -> ssid.getText().length() > 0, 20000);
        assertEquals(restoreWifi.get("mssid_0"), ssid.getText().toString());

        ssid.setText("");
        password.setText("t4pass5678");
        clickSave(activity);
        assertEquals(string(R.string.tip_device_empty), ShadowToast.getTextOfLatestToast());

        ssid.setText("t4 tcp ssid");
        // The spaces around seven digits do not get this password past the length check.
        password.setText(" 1234567 ");
        clickSave(activity);
        assertEquals(string(R.string.tip_password_empty), ShadowToast.getTextOfLatestToast());

        password.setText("t4pass5678");
        clickSave(activity);
        // The save's completion is seen only through the toast, so the test polls for its text.
        TestSupport.waitFor(() -> string(R.string.tip_tcp_over).equals(ShadowToast.getTextOfLatestToast()), 20000);

        Document after = adminPage("/quick/wifi_basic.asp");
        assertEquals("t4 tcp ssid", after.getElementById("ssid_value_id").attr("value"));
        assertEquals("t4pass5678", input(after, "passphrase"));
    }

    @Test
    public void bridgesTheDeviceToAnAccessPoint() throws IOException {
        Document before = adminPage("/quick/apcli.asp");
        restoreBridge = input(before, "apcli_ssid");

        TcpConnectToInternetActivity activity = TestSupport.launch(TcpConnectToInternetActivity.class);
        // Requiring a list view as well keeps the wait from ending on a dialog that shows no list.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 20000);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(list.isShowing());
        assertArrayEquals(new String[]{"HomeNet", "CoffeeShop", "Office 2G"}, items(list).toArray());

        // picking one fills the form
        org.robolectric.Shadows.shadowOf(list).clickOnItem(0);
        TestSupport.idle();
        EditText password = activity.findViewById(R.id.wifi_password);
        assertEquals("HomeNet", ((EditText) activity.findViewById(R.id.ssid)).getText().toString());
        assertEquals("6", ((EditText) activity.findViewById(R.id.channel)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((EditText) activity.findViewById(R.id.mac)).getText().toString());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.security_mode)).getSelectedItemPosition()); // WPA2PSK
        assertEquals(2, ((Spinner) activity.findViewById(R.id.encryption_type)).getSelectedItemPosition()); // AES

        // home has four characters and is refused; homenet123, with ten, passes.
        password.setText("home");
        clickSave(activity);
        assertEquals(string(R.string.tip_password_empty), ShadowToast.getTextOfLatestToast());

        password.setText("homenet123");
        clickSave(activity);
        TestSupport.waitFor(() -> string(R.string.tip_tcp_over).equals(ShadowToast.getTextOfLatestToast()), 20000);
        Document after = adminPage("/quick/apcli.asp");
        assertEquals("Connected", after.getElementById("dmzSet").text());
        assertEquals("HomeNet", input(after, "apcli_ssid"));

        // a second scan shows the bridged access point chosen and its details filled in
        ((EditText) activity.findViewById(R.id.ssid)).setText("");
        activity.findViewById(R.id.show_wifi).performClick();
        // The new dialog is told apart from the first by identity, since both lists show the same
        // names.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != list
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 20000);
        // Checked position 0 marks HomeNet, the access point that was just bridged.
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        assertEquals("HomeNet", ((EditText) activity.findViewById(R.id.ssid)).getText().toString());

        // leaving while a scan runs: its late reply shows no list after the scan's progress
        activity.findViewById(R.id.show_wifi).performClick();
        // The screen is left at once while the scan runs, and the late reply must not open a list.
        activity.onBackPressed();
        TestSupport.waitFor(() -> !ProgressUtils.getDialog().isShowing(), 20000);
        // The progress dialog staying the latest dialog after it closes shows that no list dialog
        // was made after it.
        assertSame(ProgressUtils.getDialog(), ShadowAlertDialog.getLatestAlertDialog());
    }
}
