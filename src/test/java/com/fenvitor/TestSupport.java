package com.fenvitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenvitor.activity.MainActivity;
import com.fenvitor.event.NetworkEvent;
import com.fenvitor.fragment.BaseFragment;
import com.fenvitor.utils.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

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

    /** Resets the app's static state and puts the phone on Wi-Fi. Call from @Before. */
    public static void setUp() {
        MainActivity.beAuthed = false;
        BaseFragment.mActionMode = 0;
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
}
