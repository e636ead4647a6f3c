package com.fenvitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenvitor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (README): runs the app from its launcher on Robolectric, the host standing in for a
 * phone on Wi-Fi. It does the host's part only: starts the launcher activity, answers the storage
 * permission as a user who allows it, starts the activities and services the app asks for, runs
 * the main looper while the device's beacon arrives, and saves a picture of each screen under
 * target/screens. Not part of the test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final File screens = new File(System.getProperty("screens", "target/screens"));

    @Test
    public void start() throws Exception {
        TestSupport.setUp();
        Application app = RuntimeEnvironment.getApplication();
        screens.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        snap(activity, "1-start");

        // the user allows the storage permission
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity(); // the same request, handled here
        String[] names = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(names);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, answer);
        TestSupport.idle();

        // the guide on a first run: the user taps through its pages
        activity = start(shadowOf(activity).getNextStartedActivity());
        if (!(activity instanceof MainActivity)) {
            snap(activity, "2-guide");
            View button = activity.findViewById(R.id.guide_button);
            while (shadowOf(activity).peekNextStartedActivity() == null) {
                button.performClick();
                TestSupport.idle();
            }
            activity = start(shadowOf(activity).getNextStartedActivity());
        }

        // the main screen: its services run while the beacon arrives
        long end = System.currentTimeMillis() + Long.getLong("wait", 15000);
        while (System.currentTimeMillis() < end && !(MainActivity.beAuthed && App.hasTcpInterface)) {
            startServices(app);
            TestSupport.idle();
            Thread.sleep(50);
        }
        startServices(app);
        TestSupport.idle();
        Thread.sleep(500);
        TestSupport.idle();
        snap(activity, "3-main");
        System.out.println("device connected: " + MainActivity.beAuthed + ", pictures in " + screens.getAbsolutePath());
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        TestSupport.idle();
        return controller.get();
    }

    private void startServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private void snap(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
