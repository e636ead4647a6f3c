package com.fenvitor.fragment;

import static com.fenvitor.DeviceSupport.PUBLIC;
import static com.fenvitor.DeviceSupport.bytes;
import static com.fenvitor.DeviceSupport.openInDocuments;
import static com.fenvitor.DeviceSupport.selectOnPhone;
import static com.fenvitor.DeviceSupport.serverFragment;
import static com.fenvitor.DeviceSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenvitor.App;
import com.fenvitor.Constant;
import com.fenvitor.DeviceSupport;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.ftp.FTPUtil;
import com.fenvitor.utils.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The device's files and transfers over FTP. The stand-in's Samba keeps running for the other
 * tests, so the SMB logon is made to fail the way a device without SMB would: jcifs offers only
 * the old NTLM answer, which Samba refuses. FTP logs on with the same stored account.
 */
@RunWith(RobolectricTestRunner.class)
public class FTPFragmentTest {

    private File mine;

    @Rule
    public final TestRule setUpAndTearDown = DeviceSupport.setUpAndTearDown(() -> mine);

    /** Logs on over FTP and waits until the drives were found on the server. */
    private MainActivity ftpLoggedOn() {
        jcifs.Config.setProperty("jcifs.smb.lmCompatibility", "0");
        MainActivity a = TestSupport.mainLoggedOn();
        assertEquals(MainActivity.MODE_DEVICE_FTP, a.mDeviceMode);
        waitFor(() -> "/sda1".equals(Constant.SERVER_INNERSTORAGE_FTP) && "/sdb1".equals(Constant.SERVER_USBSTORAGE_FTP));
        return a;
    }

    @Test
    public void browsesAndManagesDeviceFilesOverFtp() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_ftp_manage");
        mine.mkdirs();
        MainActivity a = ftpLoggedOn();
        a.findViewById(R.id.tab_server).performClick();
        assertTrue(serverFragment(a) instanceof FTPFragment);
        DeviceSupport.browsesAndManages(a, mine);
    }

    @Test
    public void opensDeviceFilesThroughPort120() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_ftp_open");
        mine.mkdirs();
        new SPUtils().setDefaultPlayer(true);
        MainActivity a = ftpLoggedOn();
        a.findViewById(R.id.tab_server).performClick();
        String url = DeviceSupport.opensEachKind(a, mine);
        assertTrue(url, url.startsWith("http://" + new SPUtils().getServerIP() + ":120/sda1/Documents/"));
    }

    @Test
    public void uploadsPhoneFileOverFtp() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_ftp_upload");
        mine.mkdirs();
        App app = (App) RuntimeEnvironment.getApplication();
        File phoneFile = new File(app.getAppDir(), "up.txt");
        Files.write(phoneFile.toPath(), "from the phone".getBytes());

        MainActivity a = ftpLoggedOn();
        // select the file in the local tab, then the upload action opens the server tab
        selectOnPhone(a, "up.txt");
        a.findViewById(R.id.action_download).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.actionbar_upload).getVisibility());

        openInDocuments(a, mine);
        a.findViewById(R.id.actionbar_upload).performClick();
        waitFor(() -> new File(mine, "up.txt").length() == phoneFile.length());
        assertArrayEquals(bytes(phoneFile), bytes(new File(mine, "up.txt")));

        // a cut that the device refuses to store (a folder of that name is there) keeps the file
        new File(mine, "keep.txt").mkdir();
        File keep = new File(app.getAppDir(), "keep.txt");
        Files.write(keep.toPath(), "kept".getBytes());
        selectOnPhone(a, "keep.txt");
        a.findViewById(R.id.action_cut).performClick();
        a.findViewById(R.id.tab_server).performClick();
        openInDocuments(a, mine);
        ShadowToast.reset();
        a.findViewById(R.id.action_paste).performClick();
        waitFor(() -> a.getString(R.string.tip_task_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(keep.exists());
    }

    @Test
    public void logsOnWithTheStoredAccount() {
        // the device's address, as its beacon stores it
        new SPUtils().setServerIP("127.0.0.1");
        new SPUtils().getSP().edit().putString(SPUtils.KEY_SERVER_PASSWORD, "not-the-password").commit();
        IOException e = assertThrows(IOException.class, () -> new FTPUtil().openConnect());
        assertEquals("connect fail: 530", e.getMessage());
    }
}
