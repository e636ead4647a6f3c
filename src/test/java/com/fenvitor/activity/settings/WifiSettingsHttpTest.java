/*
 * Exercises the Wi-Fi and bridge screens that talk to the device's web admin, reading the admin
 * pages with adminPage before and after each change. Before a test changes anything, it saves the
 * current values in restoreWifi or restoreBridge. The rule reads those fields through lambdas when
 * the test ends, so values set partway through the test are still seen. Each form is first driven
 * through the inputs it rejects, checked by toast text, then saved, and the activity finishing is
 * the sign of success.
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
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvitor.DeviceSupport;
import com.fenvitor.R;
import com.fenvitor.TestSupport;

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
 * device's web admin (the stand-in on port 80). What a test changes on the stand-in is put back.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingsHttpTest {

    /**
     * Holds the Wi-Fi values read from the admin page before they are changed, for the rule to put
     * back; it stays null in a test that does not touch the Wi-Fi.
     */
    private Map<String, String> restoreWifi;
    private String restoreBridge;

    /**
     * The rule is given suppliers rather than values because the fields are assigned inside the
     * test methods, after the rule object is built.
     */
    @Rule
    public final TestRule setUpAndTearDown = DeviceSupport.adminSetUpAndTearDown(() -> restoreWifi, () -> restoreBridge);

    @Test
    public void changesTheDeviceWifiNameAndPassword() throws IOException {
        Document before = adminPage("/quick/wifi_basic.asp");
        restoreWifi = wifiSettings(before);

        ChangePasswordActivity activity = TestSupport.launch(ChangePasswordActivity.class);
        EditText ssid = activity.findViewById(R.id.ssid);
        EditText password = activity.findViewById(R.id.wifi_password);
        View save = activity.findViewById(R.id.save);
        // Waiting for the save button to show gives the screen time to load the device's values
        // before the name is compared.
        TestSupport.waitFor(() -> save.getVisibility() == View.VISIBLE, 20000);
        assertEquals(restoreWifi.get("mssid_0"), ssid.getText().toString());

        // Two spaces count as no name, and the check rejects that blank SSID with the empty-device
        // tip.
        ssid.setText("  ");
        password.setText("t4pass5678");
        clickSave(activity);
        assertEquals(string(R.string.tip_device_empty), ShadowToast.getTextOfLatestToast());

        ssid.setText("t4 http ssid");
        // Seven characters are refused with the password tip, while the ten-character t4pass5678
        // later passes.
        password.setText("1234567");
        clickSave(activity);
        assertEquals(string(R.string.tip_password_empty), ShadowToast.getTextOfLatestToast());

        password.setText("t4pass5678");
        ((Spinner) activity.findViewById(R.id.security_mode)).setSelection(2);  // WPA2PSK
        ((Spinner) activity.findViewById(R.id.encryption_type)).setSelection(1);  // AES
        // Spinner positions 2 and 1 are saved as WPA2PSK and AES, as the admin page read back
        // below shows.
        clickSave(activity);
        TestSupport.waitFor(activity::isFinishing, 20000);
        assertEquals(string(R.string.tip_changepassword_success), ShadowToast.getTextOfLatestToast());

        Document after = adminPage("/quick/wifi_basic.asp");
        // The name is read from an element by its id, while the other settings come from named
        // inputs through input().
        assertEquals("t4 http ssid", after.getElementById("ssid_value_id").attr("value"));
        assertEquals("WPA2PSK", input(after, "security_mode"));
        assertEquals("AES", input(after, "cipher"));
        assertEquals("t4pass5678", input(after, "passphrase"));
    }

    @Test
    public void bridgesTheDeviceToAnAccessPoint() throws IOException {
        Document before = adminPage("/quick/apcli.asp");
        restoreBridge = input(before, "apcli_ssid");

        ConnectToInternetActivity activity = TestSupport.launch(ConnectToInternetActivity.class);
        TextView status = activity.findViewById(R.id.status);
        TestSupport.waitFor(() -> status.getText().length() > 0, 20000);
        // The status line shows the same text that the admin page has in its dmzSet element.
        assertEquals(before.getElementById("dmzSet").text(), status.getText().toString());

        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(list.isShowing());
        // Opening the screen also scans, and the access points found are offered in a list dialog
        // in this order.
        assertArrayEquals(new String[]{"HomeNet", "CoffeeShop", "Office 2G"}, items(list).toArray());

        // picking one fills the form
        org.robolectric.Shadows.shadowOf(list).clickOnItem(2);
        TestSupport.idle();
        EditText ssid = activity.findViewById(R.id.ssid);
        EditText channel = activity.findViewById(R.id.channel);
        EditText mac = activity.findViewById(R.id.mac);
        EditText password = activity.findViewById(R.id.wifi_password);
        assertEquals("Office 2G", ssid.getText().toString());
        assertEquals("11", channel.getText().toString());
        assertEquals("00:11:22:33:44:77", mac.getText().toString());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.security_mode)).getSelectedItemPosition()); // WPAPSK
        assertEquals(1, ((Spinner) activity.findViewById(R.id.encryption_type)).getSelectedItemPosition()); // TKIP

        // the checks, each field in turn
        ssid.setText("");
        clickSave(activity);
        assertEquals(string(R.string.tip_ssid_empty), ShadowToast.getTextOfLatestToast());
        ssid.setText("Office 2G");
        channel.setText("");
        clickSave(activity);
        assertEquals(string(R.string.tip_channel_empty), ShadowToast.getTextOfLatestToast());
        channel.setText("11");
        mac.setText("");
        clickSave(activity);
        assertEquals(string(R.string.tip_mac_empty), ShadowToast.getTextOfLatestToast());
        mac.setText("00:11:22:33:44:77");
        // office has six characters and is refused; office2024, with ten, is accepted.
        password.setText("office");
        clickSave(activity);
        assertEquals(string(R.string.tip_password_empty), ShadowToast.getTextOfLatestToast());

        password.setText("office2024");
        clickSave(activity);
        TestSupport.waitFor(activity::isFinishing, 20000);
        Document after = adminPage("/quick/apcli.asp");
        // After saving, the admin page reports the bridge as connected to the chosen access point.
        assertEquals("Connected", after.getElementById("dmzSet").text());
        assertEquals("Office 2G", input(after, "apcli_ssid"));
    }

    @Test
    public void openNetworksNeedNoPassword() throws IOException {
        Document wifi = adminPage("/quick/wifi_basic.asp");
        restoreWifi = wifiSettings(wifi);
        restoreBridge = input(adminPage("/quick/apcli.asp"), "apcli_ssid");

        // the device's own Wi-Fi, open: the password fields hide and none is asked for
        ChangePasswordActivity change = TestSupport.launch(ChangePasswordActivity.class);
        TestSupport.waitFor(() -> change.findViewById(R.id.save).getVisibility() == View.VISIBLE, 20000);
        ((Spinner) change.findViewById(R.id.security_mode)).setSelection(0);
        // Idling lets the mode spinner's listener hide the extra password fields before their
        // visibility is checked.
        TestSupport.idle();
        assertEquals(View.GONE, change.findViewById(R.id.extra).getVisibility());
        ((EditText) change.findViewById(R.id.wifi_password)).setText("");
        // An empty password is accepted here because the chosen mode is open.
        clickSave(change);
        TestSupport.waitFor(change::isFinishing, 20000);
        assertEquals("OPEN", input(adminPage("/quick/wifi_basic.asp"), "security_mode"));

        // an open access point bridges without a password
        ConnectToInternetActivity connect = TestSupport.launch(ConnectToInternetActivity.class);
        TestSupport.waitFor(() -> ((TextView) connect.findViewById(R.id.status)).getText().length() > 0, 20000);
        // Item 1 is CoffeeShop, which the form shows at security position 0, so no password is
        // typed before saving.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.idle();
        assertEquals(0, ((Spinner) connect.findViewById(R.id.security_mode)).getSelectedItemPosition());
        clickSave(connect);
        TestSupport.waitFor(connect::isFinishing, 20000);
        Document after = adminPage("/quick/apcli.asp");
        assertEquals("Connected", after.getElementById("dmzSet").text());
        assertEquals("CoffeeShop", input(after, "apcli_ssid"));
    }
}
