/*
 * Tests copying and cutting phone files from Documents into a Target folder under the app folder,
 * through the Local tab. In each test, select long-presses and taps the files and presses copy or
 * cut; pasteIntoTarget then goes back, enters Target and presses paste. While the transfer
 * proceeds, the test runs main-looper tasks one at a time, sleeping when there is nothing to run,
 * and the completed toast marks the end. Beyond the copied bytes, it checks that a taken name gets
 * a number, that cut removes the source, that cancel deletes the partial copy, that an upload is
 * refused when not logged on, and that the music notification survives.
 */
package com.fenvitor.activity;

import static com.fenvitor.TestSupport.fragment;
import static com.fenvitor.TestSupport.listedItem;
import static com.fenvitor.TestSupport.loaded;
import static com.fenvitor.TestSupport.tapListedItem;
import static com.fenvitor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.event.TransferTaskEvent;
import com.fenvitor.fragment.LocalFragment;
import com.music.PlayMusicUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Copy or cut phone files and paste them in another phone folder (MainActivity.pasteFiles2Files). */
@RunWith(RobolectricTestRunner.class)
public class LocalPasteTest {

    private App app;
    /**
     * activity and local are set by openLocalTab; app, docs and target are set before each test.
     */
    private MainActivity activity;
    private LocalFragment local;
    private File docs;
    private File target;

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    @Before
    public void setUp() {
        app = App.getInstance();
        docs = app.getDocumentsDir();
        // Target lives in the app folder, so going back from Documents and tapping Target reaches
        // it.
        target = new File(app.getAppDir(), "Target");
        target.mkdirs();
    }

    @Test
    public void copiesFilesAndFoldersGivingTakenNamesANumber() throws Exception {
        write(new File(docs, "src.txt"), "new");
        write(new File(docs, "dir/inner.txt"), "inner");
        // Target already holds a src.txt, so the pasted file must be given a numbered name.
        write(new File(target, "src.txt"), "old");
        openLocalTab();
        loaded(() -> click("Documents"));
        select(R.id.action_copy, "src.txt", "dir");
        // an upload while not logged on to the device is refused, and leaves no task running
        MainActivity.beAuthed = false;
        TransferTaskEvent upload = new TransferTaskEvent();
        upload.setAction("action_pastefile2serverfile");
        upload.setFileList(new ArrayList<>(List.of(new File(docs, "src.txt"))));
        EventBus.getDefault().post(upload);
        assertEquals(app.getString(R.string.error_notauth), ShadowToast.getTextOfLatestToast());
        // music plays meanwhile: its notification stays
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with the music tag and id is posted before pasting; at the end it must be
        // the only notification left.
        nm.notify(PlayMusicUtils.TAG_MUSIC, PlayMusicUtils.ID_MUSIC, new Notification());
        pasteIntoTarget();

        // The transfer dialog and the notification show while it runs, then both close.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean dialogShown = false;
        boolean notified = false;
        long end = System.currentTimeMillis() + 20000;
        while (!app.getString(R.string.tip_task_completed).equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the looper has no task due, the test sleeps briefly instead of spinning.
            // Otherwise it runs one task, so the dialog and notification can be sampled between
            // tasks.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            // The results are combined with |= because the dialog and the extra notification can
            // appear and go again between two samples.
            dialogShown |= transferDialog() != null && transferDialog().isShowing();
            // More than one notification means the transfer's own notification is showing
            // alongside the music one.
            notified |= shadowOf(nm).getAllNotifications().size() > 1;
        }
        assertTrue(dialogShown);
        assertTrue(notified);
        TestSupport.idle();
        assertFalse(transferDialog().isShowing());
        // Only the music notification remains, so the transfer removed just its own.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNotNull(shadowOf(nm).getNotification(PlayMusicUtils.TAG_MUSIC, PlayMusicUtils.ID_MUSIC));

        assertEquals("old", read(new File(target, "src.txt")));
        // The original keeps "old", and the pasted file becomes src(1).txt, its number placed
        // before the extension.
        assertEquals("new", read(new File(target, "src(1).txt")));
        assertEquals("inner", read(new File(target, "dir/inner.txt")));
        // A copy leaves both sources in place, including the folder's inner file.
        assertTrue(new File(docs, "src.txt").exists());
        assertTrue(new File(docs, "dir/inner.txt").exists());
    }

    @Test
    public void cutRemovesTheSource() throws Exception {
        write(new File(docs, "move.txt"), "moved");
        openLocalTab();
        loaded(() -> click("Documents"));
        select(R.id.action_cut, "move.txt");
        pasteIntoTarget();
        TestSupport.waitFor(() -> app.getString(R.string.tip_task_completed).equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals("moved", read(new File(target, "move.txt")));
        assertFalse(new File(docs, "move.txt").exists());
    }

    @Test
    public void cancelRemovesTheUnfinishedFile() throws Exception {
        File big = new File(docs, "big.bin");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // 64 chunks of 1 MiB make a 67,108,864-byte file, big enough that the copy is still
            // running when cancel is pressed.
            byte[] chunk = new byte[1024 * 1024];
            for (int i = 0; i < 64; i++) out.write(chunk);
        }
        openLocalTab();
        loaded(() -> click("Documents"));
        select(R.id.action_copy, "big.bin");
        pasteIntoTarget();

        // Cancel in the transfer dialog once the copy has begun.
        File copy = new File(target, "big.bin");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        // Waits until the dialog is up and the target file has some bytes, so that cancel
        // interrupts a copy already under way.
        while (!(transferDialog() != null && transferDialog().isShowing() && copy.length() > 0)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(1);
            } else {
                looper.runOneTask();
            }
        }
        AlertDialog dialog = transferDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // The cancel button unsubscribes the transfer's static subscriber.
        assertTrue(MainActivity.subscriber.isUnsubscribed());
        TestSupport.waitFor(() -> !copy.exists() && !dialog.isShowing(), 20000);
        // The completed toast still appears after a cancel, and the source keeps its full 64 MiB.
        TestSupport.waitFor(() -> app.getString(R.string.tip_task_completed).equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(64L * 1024 * 1024, big.length());
    }

    private void openLocalTab() throws InterruptedException {
        activity = TestSupport.openPhoneTab();
        local = fragment(activity, LocalFragment.class);
    }

    /** Selects the items (long press, then taps) and presses copy or cut. */
    private void select(int action, String... names) {
        // The long press on the first name starts the selection and each later name is added with
        // a tap, so at least one name must be given.
        item(names[0]).performLongClick();
        for (int i = 1; i < names.length; i++) click(names[i]);
        loaded(() -> activity.findViewById(action).performClick());
    }

    /** Back to the app folder, into Target, and paste. */
    private void pasteIntoTarget() {
        // Back leads from Documents up to the app folder, where Target is listed.
        loaded(() -> activity.onBackPressed());
        loaded(() -> click("Target"));
        assertEquals("Target", ((TextView) local.getView().findViewById(R.id.titlebar_title)).getText().toString());
        // Paste must be enabled here, because files were picked with copy or cut.
        assertTrue(activity.findViewById(R.id.action_paste).isEnabled());
        activity.findViewById(R.id.action_paste).performClick();
    }

    private View item(String name) {
        return listedItem(local.getView().findViewById(R.id.recyclerview), name);
    }

    private void click(String name) {
        tapListedItem(local.getView().findViewById(R.id.recyclerview), name);
    }

    /** The transfer dialog, once it has been shown. */
    private static AlertDialog transferDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Other alert dialogs have no progress bar, so only the transfer dialog is returned;
        // otherwise the result is null.
        return dialog != null && dialog.findViewById(R.id.progressBar) != null ? dialog : null;
    }

    private static String read(File file) throws IOException {
        // The file's bytes are decoded as UTF-8 text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
