package com.fenvitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.player.VideoPlayActivity;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.activity.PicBrowseActivity;
import com.fenvitor.fragment.BaseFragment;
import com.fenvitor.fragment.BaseServerFragment;
import com.fenvitor.fragment.LocalFragment;
import com.fenvitor.interfaces.ActionMode;
import com.fenvitor.utils.SPUtils;
import com.music.service.MusicService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * What the tests of the device share: its files (the stand-in's share), the server tab as a user
 * taps it, and the device's web admin pages (the stand-in on port 80).
 */
public final class DeviceSupport {

    public static final File PUBLIC = new File("/tmp/device-standin/share/Public");

    private DeviceSupport() {
    }

    /** TestSupport.setUp(), and background work counted. */
    public static void setUp() {
        TestSupport.setUp();
        countBackgroundWork();
    }

    /** TestSupport.tearDown(), the Rx hooks reset and the test's device folder deleted. */
    public static void tearDown(File mine) {
        TestSupport.tearDown();
        RxJavaHooks.reset();
        if (mine != null) deleteTree(mine);
    }

    /** For @Rule: setUp() before each test, tearDown() after it with the folder the test made (or null). */
    public static TestRule setUpAndTearDown(Supplier<File> mine) {
        return TestSupport.beforeAndAfter(DeviceSupport::setUp, () -> tearDown(mine.get()));
    }

    // --- the server tab: what a user taps, and what the screen shows ---

    public static Fragment serverFragment(MainActivity a) {
        return TestSupport.fragment(a, BaseServerFragment.class);
    }

    /** Selects a file of the app folder in the phone tab by a long press. */
    public static void selectOnPhone(MainActivity a, String name) {
        a.findViewById(R.id.tab_local).performClick();
        RecyclerView local = TestSupport.fragment(a, LocalFragment.class).getView().findViewById(R.id.recyclerview);
        waitFor(() -> names(local).contains(name));
        longClick(local, name);
    }

    /** Opens sda1/Documents/<folder> in the server tab (at sda1) and returns its list. */
    public static RecyclerView openInDocuments(MainActivity a, File folder) {
        Fragment f = serverFragment(a);
        RecyclerView rv = f.getView().findViewById(R.id.recyclerview);
        waitFor(() -> names(rv).contains("Documents"));
        click(rv, "Documents");
        waitFor(() -> names(rv).contains(folder.getName()));
        click(rv, folder.getName());
        waitFor(() -> folder.getName().equals(title(f)));
        return rv;
    }

    /**
     * Work running on background threads: the app loads lists there and refills the adapter's
     * list. Rx io work and AsyncTasks run on real threads of one pool that counts them from the
     * moment they are handed over.
     */
    static final AtomicInteger busy = new AtomicInteger();
    static final ExecutorService pool = Executors.newCachedThreadPool();
    static final Executor counting = task -> {
        busy.incrementAndGet();
        pool.execute(() -> {
            try {
                task.run();
            } finally {
                busy.decrementAndGet();
            }
        });
    };

    public static void countBackgroundWork() {
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.from(counting));
        ShadowPausedAsyncTask.overrideExecutor(counting);
    }

    static int busy() {
        return busy.get();
    }

    /**
     * Waits until done holds with no background work running and its results delivered, so the
     * list is laid out only while the app is not refilling it.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // results are delivered only once the background work is over
            if (busy() == 0) {
                TestSupport.idle();
                if (busy() == 0 && done.getAsBoolean()) return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The names the list shows, after a layout pass. */
    public static List<String> names(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return TestSupport.listedNames(rv);
    }

    public static View item(RecyclerView rv, String name) {
        int i = names(rv).indexOf(name);
        if (i < 0) throw new AssertionError(name + " not listed in " + names(rv));
        return rv.getChildAt(i);
    }

    /**
     * A tap: the holder delivers it 200 ms later. The clock stops right there, so no frame lays the
     * list out while the app refills it on a background thread; waitFor lays it out once all is
     * quiet.
     */
    public static void click(RecyclerView rv, String name) {
        item(rv, name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    public static void longClick(RecyclerView rv, String name) {
        item(rv, name).performLongClick();
        TestSupport.idle();
    }

    /** Types the name into the open name dialog and presses OK. */
    public static void confirm(String name) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.filename)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    public static String title(Fragment f) {
        return ((TextView) f.getView().findViewById(R.id.titlebar_title)).getText().toString();
    }

    public static int titleColor(Fragment f) {
        return ((ColorDrawable) f.getView().findViewById(R.id.titlebar).getBackground()).getColor();
    }

    public static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    public static Intent nextActivity(MainActivity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    // --- jobs 9 to 12 in the server tab, the same over SMB and over FTP ---

    /**
     * From the server tab just opened at sda1: its media folders, Videos (red title bar), the USB
     * disk, then mine in Documents with a.txt and b.txt: select all after a long press, a tap that
     * takes b.txt out before delete, a new folder, its rename, and select all with delete.
     */
    public static void browsesAndManages(MainActivity a, File mine) throws IOException {
        Files.write(new File(mine, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(mine, "b.txt").toPath(), "b".getBytes());
        Fragment f = serverFragment(a);
        RecyclerView rv = f.getView().findViewById(R.id.recyclerview);

        // sda1 with its media folders first (their order among themselves follows the listing),
        // the USB button since sdb1 is there
        waitFor(() -> names(rv).size() >= 4);
        assertEquals(Set.of("Videos", "Music", "Photos", "Documents"), new HashSet<>(names(rv).subList(0, 4)));
        assertEquals("MOSAIC", title(f));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.browse_usb).getVisibility());

        // enter Videos (red title bar) and back
        click(rv, "Videos");
        waitFor(() -> "Videos".equals(title(f)));
        assertEquals(color(R.color.theme_red), titleColor(f));
        a.onBackPressed();
        waitFor(() -> "MOSAIC".equals(title(f)) && names(rv).contains("Documents"));

        // the USB disk, and back to sda1
        f.getView().findViewById(R.id.browse_usb).performClick();
        waitFor(() -> "USB disk".equals(title(f)) && names(rv).contains("sample.txt"));
        a.onBackPressed();
        waitFor(() -> "MOSAIC".equals(title(f)) && names(rv).contains("Documents"));

        click(rv, "Documents");
        waitFor(() -> names(rv).contains(mine.getName()));
        assertEquals(color(R.color.theme_blue), titleColor(f));
        click(rv, mine.getName());
        waitFor(() -> names(rv).equals(List.of("a.txt", "b.txt")));

        // a long press, then select all: every row shows selected after the reload
        longClick(rv, "a.txt");
        a.findViewById(R.id.action_all).performClick();
        waitFor(() -> item(rv, "a.txt").isSelected() && item(rv, "b.txt").isSelected());
        // a tap takes b.txt out again, so delete leaves it
        click(rv, "b.txt");
        deleteSelected(a);
        waitFor(() -> names(rv).equals(List.of("b.txt")) && BaseFragment.mActionMode == ActionMode.NORMAL);
        assertArrayEquals(new String[] {"b.txt"}, mine.list());

        // new folder through the title bar menu
        f.getView().findViewById(R.id.titlebar_ricon).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_create_folder).performClick();
        confirm("newdir");
        waitFor(() -> names(rv).contains("newdir"));
        assertTrue(new File(mine, "newdir").isDirectory());
        // the same name again: the folder is there, though empty
        f.getView().findViewById(R.id.titlebar_ricon).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_create_folder).performClick();
        confirm("newdir");
        waitFor(() -> TestSupport.string(R.string.create_exists).equals(ShadowToast.getTextOfLatestToast()));

        // rename it: select by a long press, the edit action
        longClick(rv, "newdir");
        a.findViewById(R.id.action_edit).performClick();
        confirm("renamed");
        waitFor(() -> names(rv).contains("renamed"));
        assertTrue(new File(mine, "renamed").isDirectory());
        assertFalse(new File(mine, "newdir").exists());

        // select all, then delete
        a.findViewById(R.id.action_all).performClick();
        assertEquals(ActionMode.SERVER_SELECT, BaseFragment.mActionMode);
        deleteSelected(a);
        waitFor(() -> names(rv).isEmpty() && BaseFragment.mActionMode == ActionMode.NORMAL);
        assertEquals(0, mine.list().length);
    }

    /** The delete action, confirmed. */
    private static void deleteSelected(MainActivity a) {
        a.findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Puts a song, a video, an image and a text file into mine, opens it from the server tab and
     * taps each (the default player on): the song plays in the app, the video opens in the app's
     * player and the image in the picture viewer, the text file in another app, each from the
     * device's HTTP file server. Returns the video's URL.
     */
    public static String opensEachKind(MainActivity a, File mine) throws IOException {
        Files.copy(new File(PUBLIC, "sda1/Music/sample.wav").toPath(), new File(mine, "song.wav").toPath());
        Files.write(new File(mine, "clip.mp4").toPath(), "not really a video".getBytes());
        Files.copy(new File(PUBLIC, "sda1/Photos/sample.png").toPath(), new File(mine, "pic one.png").toPath());
        Files.write(new File(mine, "note.txt").toPath(), "a note".getBytes());
        // the music service as Android would bind it; the player accepts any source
        App app = (App) RuntimeEnvironment.getApplication();
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecyclerView rv = openInDocuments(a, mine);

        click(rv, "song.wav");
        waitFor(() -> app.mMusicService != null && app.mMusicService.isPlay());
        assertEquals("song.wav", ((TextView) a.findViewById(R.id.audio_name)).getText().toString());

        click(rv, "clip.mp4");
        Intent video = nextActivity(a);
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertArrayEquals(bytes(new File(mine, "clip.mp4")), fetch(video.getStringExtra("url")));

        click(rv, "pic one.png");
        Intent pic = nextActivity(a);
        assertEquals(PicBrowseActivity.class.getName(), pic.getComponent().getClassName());
        assertArrayEquals(bytes(new File(mine, "pic one.png")),
                fetch(pic.getStringArrayListExtra("list").get(pic.getIntExtra("index", -1))));

        click(rv, "note.txt");
        Intent other = nextActivity(a);
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("text/plain", other.getType());
        assertArrayEquals(bytes(new File(mine, "note.txt")), fetch(other.getDataString()));
        return video.getStringExtra("url");
    }

    // --- files on the device and on its HTTP file server ---

    public static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    public static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }

    // --- the device's web admin pages ---

    private static String url(String path) {
        return "http://" + new SPUtils().getServerIP() + path;
    }

    public static Document adminPage(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        try (InputStream in = c.getInputStream()) {
            return Jsoup.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static void postAdminForm(String path, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().close();
    }

    public static String input(Document page, String name) {
        return page.select("input[name=" + name + "]").attr("value");
    }

    /** The device's Wi-Fi settings on the page (/quick/wifi_basic.asp), as its form posts them. */
    public static Map<String, String> wifiSettings(Document page) {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String name : new String[]{"mssid_0", "security_mode", "cipher", "passphrase"}) {
            settings.put(name, input(page, name));
        }
        return settings;
    }

    /**
     * For @Rule in the Wi-Fi settings tests: TestSupport.setUp() with the device's address stored
     * as UDPService stores it when the beacon arrives; after the test, TestSupport.tearDown() and
     * the Wi-Fi settings and bridge that the test saved put back.
     */
    public static TestRule adminSetUpAndTearDown(Supplier<Map<String, String>> wifi, Supplier<String> bridge) {
        return TestSupport.beforeAndAfter(() -> {
            TestSupport.setUp();
            new SPUtils().setServerIP("127.0.0.1");
        }, () -> {
            TestSupport.tearDown();
            try {
                restoreAdmin(wifi.get(), bridge.get());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Puts back the Wi-Fi settings and the bridged access point a test saved (null: not changed). */
    private static void restoreAdmin(Map<String, String> wifi, String bridge) throws IOException {
        if (wifi != null) {
            postAdminForm("/goform/APSecurity", wifi);
        }
        if (bridge != null) {
            Map<String, String> p = new LinkedHashMap<>();
            p.put("apcli_ssid", bridge);
            p.put("apcli_wpapsk", keyOf(bridge));
            postAdminForm("/goform/wirelessApcli", p);
        }
    }

    /** the key an access point of the stand-in accepts (stubs/device/aps.txt) */
    private static String keyOf(String ssid) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/device/aps.txt"))) {
            String[] f = line.split("\\|", -1);
            if (!line.startsWith("#") && f[0].equals(ssid)) return f.length > 9 ? f[9] : "";
        }
        return "";
    }

    /** Taps the settings screen's save button. */
    public static void clickSave(Activity activity) {
        activity.findViewById(R.id.save).performClick();
        TestSupport.idle();
    }
}
