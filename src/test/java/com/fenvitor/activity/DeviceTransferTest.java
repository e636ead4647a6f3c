/*
 * Drives the main screen through real SMB transfers against the device's shared folders under
 * PUBLIC, checking file bytes on both sides rather than only what the lists show. Each test picks
 * its own folder into mine, writes the phone and device files it needs, logs on through
 * TestSupport.mainLoggedOn(), then taps the same action bar and tab views a user would. One test
 * moves a file up, down and within the device; the other watches a large upload's progress dialog
 * and cancels it.
 */
package com.fenvitor.activity;

import static com.fenvitor.DeviceSupport.PUBLIC;
import static com.fenvitor.DeviceSupport.bytes;
import static com.fenvitor.DeviceSupport.click;
import static com.fenvitor.DeviceSupport.longClick;
import static com.fenvitor.DeviceSupport.names;
import static com.fenvitor.DeviceSupport.openInDocuments;
import static com.fenvitor.DeviceSupport.selectOnPhone;
import static com.fenvitor.DeviceSupport.serverFragment;
import static com.fenvitor.DeviceSupport.title;
import static com.fenvitor.DeviceSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.App;
import com.fenvitor.DeviceSupport;
import com.fenvitor.R;
import com.fenvitor.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** Transfers over SMB: phone to device, device to phone, device to device, progress and cancel. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTransferTest {

    private File mine;

    /**
     * mine is still null when this rule is built, so the rule is handed a supplier that reads the
     * field later, after the test has set it.
     */
    @Rule
    public final TestRule setUpAndTearDown = DeviceSupport.setUpAndTearDown(() -> mine);

    @Test
    public void transfersBetweenPhoneAndDevice() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_transfer");
        new File(mine, "dst").mkdirs();
        Files.write(new File(mine, "dev.txt").toPath(), "from the device".getBytes());
        App app = (App) RuntimeEnvironment.getApplication();
        File phoneFile = new File(app.getAppDir(), "up.txt");
        Files.write(phoneFile.toPath(), "from the phone".getBytes());
        MainActivity a = TestSupport.mainLoggedOn();

        // phone to device: select, upload action, the server tab's upload bar pastes here
        selectOnPhone(a, "up.txt");
        a.findViewById(R.id.action_download).performClick();
        RecyclerView rv = openInDocuments(a, mine);
        a.findViewById(R.id.actionbar_upload).performClick();
        waitFor(() -> names(rv).contains("up.txt"));
        assertArrayEquals(bytes(phoneFile), bytes(new File(mine, "up.txt")));
        assertEquals(a.getString(R.string.tip_task_completed), ShadowToast.getTextOfLatestToast());

        // device to phone: copy in the server tab, paste in the local tab (the MOSAIC folder)
        longClick(rv, "dev.txt");
        a.findViewById(R.id.action_copy).performClick();
        a.findViewById(R.id.tab_local).performClick();
        a.findViewById(R.id.action_paste).performClick();
        File copied = new File(app.getAppDir(), "dev.txt");
        // "from the device" is 15 single-byte characters, so waiting for length 15 means the copy
        // has finished, not just been created.
        waitFor(() -> copied.length() == 15);
        assertArrayEquals(bytes(new File(mine, "dev.txt")), bytes(copied));

        // move on the device: cut, enter dst, paste
        a.findViewById(R.id.tab_server).performClick();
        RecyclerView rv2 = openInDocuments(a, mine);
        longClick(rv2, "dev.txt");
        a.findViewById(R.id.action_cut).performClick();
        click(rv2, "dst");
        // The paste must wait until the list has entered dst; pasting earlier would target the
        // folder still shown.
        waitFor(() -> "dst".equals(title(serverFragment(a))));
        a.findViewById(R.id.action_paste).performClick();
        waitFor(() -> names(rv2).contains("dev.txt"));
        assertArrayEquals(bytes(copied), bytes(new File(mine, "dst/dev.txt")));
        assertFalse(new File(mine, "dev.txt").exists());
    }

    @Test
    public void uploadShowsProgressAndCancelRemovesTheUnfinishedFile() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_cancel");
        mine.mkdirs();
        App app = (App) RuntimeEnvironment.getApplication();
        File big = new File(app.getAppDir(), "big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // Sets the length to 256 MiB (268,435,456 bytes) without writing data, large enough
            // that the upload is still under way while the dialog is read and cancelled.
            raf.setLength(256L * 1024 * 1024);
        }
        MainActivity a = TestSupport.mainLoggedOn();

        selectOnPhone(a, "big.bin");
        a.findViewById(R.id.action_download).performClick();
        openInDocuments(a, mine);
        a.findViewById(R.id.actionbar_upload).performClick();

        // the transfer dialog shows the file and its progress while the upload runs
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView progress = dialog.findViewById(R.id.progress);
        // Once progress leaves 0%, the partial file already exists on the device, which the next
        // line relies on.
        TestSupport.waitFor(() -> !"0%".equals(progress.getText().toString()), 20000);
        assertEquals(big.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.info)).getText().toString());
        assertTrue(new File(mine, "big.bin").exists());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel must both close the dialog and delete the unfinished copy on the device, while
        // the phone's source file stays.
        TestSupport.waitFor(() -> !new File(mine, "big.bin").exists() && !dialog.isShowing(), 20000);
        assertTrue(big.exists());
    }
}
