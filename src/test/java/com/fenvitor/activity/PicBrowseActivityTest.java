/*
 * Writes three solid-colour 8x8 PNGs into the local Photos folder, starts the slideshow from the
 * Local tab, and advances the main looper's clock to check the viewer's index and name. The
 * pictures move on every 5 s by default, every 3 s once the first interval option is chosen, and
 * stop on the last picture.
 */
package com.fenvitor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.fragment.LocalFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The picture viewer, started as a slideshow of the local Photos folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PicBrowseActivityTest {

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    private static void writePng(File dir, String name, int colour) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument has no effect on the written pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** runs the main looper until its clock reads time */
    private static void runUntil(long time) {
        // idleFor advances the paused main-looper clock by the gap from now to the given time,
        // running every task that falls due on the way.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(time - SystemClock.uptimeMillis()));
    }

    @Test
    public void showsThePhotosAsASlideshowWithTheChosenInterval() throws IOException {
        App app = (App) RuntimeEnvironment.getApplication();
        writePng(app.getPhotosDir(), "a.png", Color.RED);
        writePng(app.getPhotosDir(), "b.png", Color.GREEN);
        writePng(app.getPhotosDir(), "c.png", Color.BLUE);

        MainActivity main = TestSupport.launch(MainActivity.class);
        main.findViewById(R.id.quick_local_photo).performClick();
        LocalFragment local = null;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof LocalFragment) local = (LocalFragment) f;
        }
        View slideshow = local.getView().findViewById(R.id.begin_slideshow);
        // The slideshow button becomes visible only after the Photos folder has been listed.
        TestSupport.waitFor(() -> slideshow.getVisibility() == View.VISIBLE, 20000);
        slideshow.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PicBrowseActivity.class.getName(), intent.getComponent().getClassName());

        // The clock is read before and after the launch, because the first step may be scheduled
        // anywhere in that window. At 4900 ms after opening the first picture must still show, and
        // at 5000 ms after opened the second must. For example, if the launch takes no time, the
        // first check stops 100 ms short of the step.
        long opening = SystemClock.uptimeMillis();
        PicBrowseActivity activity = TestSupport.launch(PicBrowseActivity.class, intent);
        long opened = SystemClock.uptimeMillis();
        TextView index = activity.findViewById(R.id.index);
        TextView name = activity.findViewById(R.id.name);
        assertEquals("1/3", index.getText().toString());
        assertEquals("a.png", name.getText().toString());

        // the slideshow moves on every 5 s until an interval is chosen
        runUntil(opening + 4900);
        assertEquals("1/3", index.getText().toString());
        runUntil(opened + 5000);
        assertEquals("2/3", index.getText().toString());
        assertEquals("b.png", name.getText().toString());

        // choose 3 s
        long choosing = SystemClock.uptimeMillis();
        activity.findViewById(R.id.titlebar_ricon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        // The first item is the 3 s interval. The negative button then closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        long chosen = SystemClock.uptimeMillis();
        // The same window is checked again with 3 s: at 2900 ms after choosing the second picture
        // still shows, and at 3000 ms after chosen the third does.
        runUntil(choosing + 2900);
        assertEquals("2/3", index.getText().toString());
        runUntil(chosen + 3000);
        assertEquals("3/3", index.getText().toString());
        assertEquals("c.png", name.getText().toString());

        // it stops on the last picture
        runUntil(chosen + 13000);
        assertEquals("3/3", index.getText().toString());
    }
}
