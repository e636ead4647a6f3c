/*
 * Runs the server tab over SMB against a device share under PUBLIC, with each test working in its
 * own folder below sda1/Documents. The rule reads the mine field through a lambda, so it sees the
 * folder that the test assigns after the rule is built. DeviceSupport's shared scenarios do the
 * browsing, managing and opening. The opening test also starts PlayFileService by hand, because
 * Robolectric only records a started service.
 */
package com.fenvitor.fragment;

import static com.fenvitor.DeviceSupport.PUBLIC;
import static com.fenvitor.DeviceSupport.serverFragment;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvitor.App;
import com.fenvitor.DeviceSupport;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.service.PlayFileService;
import com.fenvitor.utils.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The device's files in the server tab over SMB, against the stand-in's Samba. */
@RunWith(RobolectricTestRunner.class)
public class SmbFragmentTest {

    /**
     * Assigned at the start of each test; the rule reads it through its lambda.
     */
    private File mine;

    @Rule
    public final TestRule setUpAndTearDown = DeviceSupport.setUpAndTearDown(() -> mine);

    @Test
    public void browsesAndManagesDeviceFiles() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_smb_manage");
        mine.mkdirs();
        MainActivity a = TestSupport.mainLoggedOn();
        a.findViewById(R.id.tab_server).performClick();
        assertTrue(serverFragment(a) instanceof SmbFragment);
        DeviceSupport.browsesAndManages(a, mine);
    }

    @Test
    public void opensDeviceFilesThroughPlayFileService() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_smb_open");
        mine.mkdirs();
        App app = (App) RuntimeEnvironment.getApplication();
        new SPUtils().setDefaultPlayer(true);
        MainActivity a = TestSupport.mainLoggedOn();

        // MainActivity starts the HTTP service once logged on over SMB; Android would create it
        Intent started;
        // Drains the recorded service starts until PlayFileService turns up or none are left; the
        // assert then requires that it was found.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !PlayFileService.class.getName().equals(started.getComponent().getClassName()));
        assertTrue(started != null);
        // Creating the service from the recorded intent makes it exist, as Android would after
        // startService.
        Robolectric.buildService(PlayFileService.class, started).create();

        a.findViewById(R.id.tab_server).performClick();
        DeviceSupport.opensEachKind(a, mine);
    }
}
