package com.fenvitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.activity.MainActivity;
import com.fenvitor.event.NetworkEvent;
import com.fenvitor.fragment.BaseFragment;
import com.fenvitor.fragment.LocalFragment;
import com.fenvitor.interfaces.ActionMode;
import com.fenvitor.utils.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the phone on Wi-Fi (its own address 127.0.0.1, where the device stand-in
 * of stubs/ runs), a main looper that runs while background work finishes, activities that are
 * destroyed after each test (so none stays registered on EventBus), and the device logon.
 */
public final class TestSupport {

    private static final List<ActivityController<?>> started = new ArrayList<>();

    private TestSupport() {
    }

    /** For a test class that needs nothing more: @Rule runs setUp() before each test, tearDown() after. */
    public static TestRule setUpAndTearDown() {
        return beforeAndAfter(TestSupport::setUp, TestSupport::tearDown);
    }

    /** A rule that runs before ahead of each test and after once it ended. */
    public static TestRule beforeAndAfter(Runnable before, Runnable after) {
        return new ExternalResource() {
            @Override
            protected void before() {
                before.run();
            }

            @Override
            protected void after() {
                after.run();
            }
        };
    }

    /** Resets the app's static state and puts the phone on Wi-Fi. Call from @Before. */
    public static void setUp() {
        MainActivity.beAuthed = false;
        BaseFragment.mActionMode = ActionMode.NORMAL;
        App.hasTcpInterface = false;
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, lowest byte first
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** Destroys every activity that launch() started. Call from @After. */
    public static void tearDown() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed by the test
            }
        }
        started.clear();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most ms milliseconds. */
    public static void waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Does what UDPService does when the device's beacon arrives (stores the sender, 127.0.0.1,
     * and posts action_udp), then waits until the main screen has logged on (SMB, else FTP).
     */
    public static MainActivity mainLoggedOn() {
        MainActivity activity = launch(MainActivity.class);
        new SPUtils().setServerIP("127.0.0.1");
        NetworkEvent event = new NetworkEvent();
        event.setAction("action_udp");
        EventBus.getDefault().post(event);
        waitFor(() -> MainActivity.beAuthed, 20000);
        idle();
        return activity;
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The activity's added fragment of the type. */
    public static <T> T fragment(Activity a, Class<T> type) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Writes the text to the file, making its folders. */
    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Writes kb kilobytes of zeros to the file, making its folders. */
    public static File write(File file, int kb) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[kb * 1024]);
        }
        return file;
    }

    // --- the phone tab's list ---

    /** How many times the phone list of the last openPhoneTab() was shown anew (a listing ended). */
    private static int[] phoneListingsShown = new int[1];

    /** Starts the main screen and taps the phone tab, which shows the MOSAIC folder. */
    public static MainActivity openPhoneTab() throws InterruptedException {
        MainActivity activity = launch(MainActivity.class);
        RecyclerView list = fragment(activity, LocalFragment.class).getView().findViewById(R.id.recyclerview);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int[] shown = new int[1];
        phoneListingsShown = shown;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0]++;
            }
        });
        // Let the first listing (started when the fragment was created) end before the tap.
        waitFor(() -> adapter.getItemCount() > 0, 20000);
        Thread.sleep(50);
        idle();
        loaded(() -> activity.findViewById(R.id.tab_local).performClick());
        return activity;
    }

    /** Does what starts a phone listing and waits until the list has been shown anew. */
    public static void loaded(Runnable action) {
        int[] shown = phoneListingsShown;
        int before = shown[0];
        action.run();
        waitFor(() -> shown[0] > before, 20000);
        idle();
    }

    /** The items of a list dialog, as their text. */
    public static List<String> items(AlertDialog list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            items.add(list.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** The names a file list shows, in order. */
    public static List<String> listedNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    public static View listedItem(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.file_name)).getText().toString())) return child;
        }
        throw new AssertionError("not listed: " + name + " in " + listedNames(list));
    }

    /** Taps an item of a phone list; the holder hands the tap on 200 ms later. */
    public static void tapListedItem(RecyclerView list, String name) {
        listedItem(list, name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
