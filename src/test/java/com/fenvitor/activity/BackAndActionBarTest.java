package com.fenvitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.fragment.BaseFragment;
import com.fenvitor.fragment.LocalFragment;
import com.fenvitor.interfaces.ActionMode;
import com.fenvitor.receiver.ShowDialogReceiver;
import com.fenvitor.service.UDPService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Back and exit, and the rules of MainActivity's action bars. */
@RunWith(RobolectricTestRunner.class)
public class BackAndActionBarTest {

    private MainActivity activity;
    private LocalFragment local;

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    /** Starts the main screen on the local tab (the MOSAIC folder) and waits for its list. */
    private void openLocalTab() {
        // The media folders are made when BaseLocalFragment is first loaded, once per process;
        // every test here has a new external storage, so make them again.
        App app = App.getInstance();
        app.getVideoDir();
        app.getMusicDir();
        app.getPhotosDir();
        app.getDocumentsDir();
        activity = TestSupport.launch(MainActivity.class);
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof LocalFragment) local = (LocalFragment) f;
        }
        click(R.id.tab_local);
        settle();
    }

    /**
     * Waits until the list shows the MOSAIC folder. A load takes milliseconds here; the pause lets
     * one still running end, so a row is not rebound to another file under a tap.
     */
    private void settle() {
        TestSupport.waitFor(() -> item("Photos") != null, 20000);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        TestSupport.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** The list row showing name, or null. */
    private View item(String name) {
        RecyclerView list = local.getView().findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** A tap on a row reaches the fragment 200 ms later. */
    private void tap(String name) {
        item(name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private String title() {
        return ((TextView) local.getView().findViewById(R.id.titlebar_title)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    @Test
    public void backLeavesSelectionThenFolderThenTwoBacksExit() {
        openLocalTab();
        tap("Photos");
        assertEquals("Photos", title());
        activity.onBackPressed();
        assertEquals("MOSAIC", title());

        settle();
        item("Photos").performLongClick();
        assertTrue(shown(R.id.actionbar_1));
        activity.onBackPressed();
        assertFalse(shown(R.id.actionbar_1));
        assertEquals(ActionMode.NORMAL, BaseFragment.mActionMode);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tip_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(UDPService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void noExitWhileATransferRunsAndTheNotificationTapShowsItsDialog() throws IOException {
        File file = new File(App.getInstance().getAppDir(), "t1_back.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        openLocalTab();
        TestSupport.waitFor(() -> item("t1_back.txt") != null, 20000);
        item("t1_back.txt").performLongClick();
        click(R.id.action_copy);
        // the transfer is taken on at once and runs when the main looper next runs
        activity.findViewById(R.id.action_paste).performClick();

        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tip_task_running), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        String done = activity.getString(R.string.tip_task_completed);
        TestSupport.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        // tapping the transfer notification broadcasts to ShowDialogReceiver
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(context, ShowDialogReceiver.class));
        TestSupport.idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void actionBarsFollowTheSelectionAndTheCopyMode() {
        openLocalTab();
        item("Photos").performLongClick();
        assertTrue(shown(R.id.actionbar_1) && shown(R.id.actionbar_2));
        assertTrue(enabled(R.id.action_edit));
        assertTrue(enabled(R.id.action_share));
        assertFalse(enabled(R.id.action_paste));
        ImageView transfer = activity.findViewById(R.id.action_download);
        assertEquals(R.drawable.action_upload, shadowOf(transfer.getDrawable()).getCreatedFromResId());
        tap("Music");
        assertFalse(enabled(R.id.action_edit));

        // another tab and back: a plain selection is dropped
        click(R.id.tab_home);
        assertFalse(shown(R.id.actionbar_1));
        click(R.id.tab_local);
        assertFalse(shown(R.id.actionbar_1));

        settle();
        item("Photos").performLongClick();
        click(R.id.action_copy);
        int[] off = {R.id.action_all, R.id.action_cut, R.id.action_copy, R.id.action_edit,
                R.id.action_delete, R.id.action_download, R.id.action_share};
        assertTrue(enabled(R.id.action_paste));
        for (int id : off) {
            assertFalse(enabled(id));
        }
        // the copy mode survives a tab switch, so the paste target can be picked elsewhere
        click(R.id.tab_home);
        click(R.id.tab_local);
        assertTrue(shown(R.id.actionbar_1));
        assertTrue(enabled(R.id.action_paste));
        assertFalse(enabled(R.id.action_copy));
    }
}
