package com.fenvitor.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.activity.PicBrowseActivity;
import com.fenvitor.service.PlayFileService;
import com.fenvitor.utils.SPUtils;
import com.music.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** Jobs 9 and 12 over SMB: the device's files in the server tab, against the stand-in's Samba. */
@RunWith(RobolectricTestRunner.class)
public class SmbFragmentTest {

    public static final File PUBLIC = new File("/tmp/device-standin/share/Public");
    private File mine;

    @Before
    public void setUp() {
        TestSupport.setUp();
        countBackgroundWork();
    }

    @After
    public void tearDown() throws IOException {
        TestSupport.tearDown();
        RxJavaHooks.reset();
        if (mine != null) deleteTree(mine);
    }

    @Test
    public void browsesAndManagesDeviceFiles() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_smb_manage");
        mine.mkdirs();
        Files.write(new File(mine, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(mine, "b.txt").toPath(), "b".getBytes());

        MainActivity a = TestSupport.mainLoggedOn();
        a.findViewById(R.id.tab_server).performClick();
        Fragment f = serverFragment(a);
        assertTrue(f instanceof SmbFragment);
        RecyclerView rv = f.getView().findViewById(R.id.recyclerview);

        // Public/sda1 with its media folders, the USB button since sdb1 is there
        waitFor(() -> names(rv).size() >= 4);
        // the media folders come first (their order among themselves follows the listing)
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

        // new folder through the title bar menu
        f.getView().findViewById(R.id.titlebar_ricon).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_create_folder).performClick();
        confirm("newdir");
        waitFor(() -> names(rv).contains("newdir"));
        assertTrue(new File(mine, "newdir").isDirectory());

        // rename it: select by a long press, the edit action
        longClick(rv, "newdir");
        a.findViewById(R.id.action_edit).performClick();
        confirm("renamed");
        waitFor(() -> names(rv).contains("renamed"));
        assertTrue(new File(mine, "renamed").isDirectory());
        assertFalse(new File(mine, "newdir").exists());

        // select all, then delete with confirmation
        a.findViewById(R.id.action_all).performClick();
        assertEquals(1, BaseFragment.mActionMode);
        a.findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(rv).isEmpty() && BaseFragment.mActionMode == 0);
        assertEquals(0, mine.list().length);
    }

    @Test
    public void opensDeviceFilesThroughPlayFileService() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_smb_open");
        mine.mkdirs();
        Files.copy(new File(PUBLIC, "sda1/Music/sample.wav").toPath(), new File(mine, "song.wav").toPath());
        Files.write(new File(mine, "clip.mp4").toPath(), "not really a video".getBytes());
        Files.copy(new File(PUBLIC, "sda1/Photos/sample.png").toPath(), new File(mine, "pic one.png").toPath());
        Files.write(new File(mine, "note.txt").toPath(), "a note".getBytes());

        App app = (App) RuntimeEnvironment.getApplication();
        new SPUtils().setDefaultPlayer(true);
        MainActivity a = TestSupport.mainLoggedOn();

        // MainActivity starts the HTTP service once logged on over SMB; Android would create it
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !PlayFileService.class.getName().equals(started.getComponent().getClassName()));
        assertTrue(started != null);
        Robolectric.buildService(PlayFileService.class, started).create();

        // the music service as Android would bind it; the player accepts any source
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        a.findViewById(R.id.tab_server).performClick();
        Fragment f = serverFragment(a);
        RecyclerView rv = f.getView().findViewById(R.id.recyclerview);
        waitFor(() -> names(rv).contains("Documents"));
        click(rv, "Documents");
        waitFor(() -> names(rv).contains(mine.getName()));
        click(rv, mine.getName());
        waitFor(() -> names(rv).contains("song.wav"));

        // audio plays
        click(rv, "song.wav");
        waitFor(() -> app.mMusicService != null && app.mMusicService.isPlay());
        assertEquals("song.wav", ((TextView) a.findViewById(R.id.audio_name)).getText().toString());

        // video: the app's player with the HTTP URL
        click(rv, "clip.mp4");
        Intent video = nextActivity(a);
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertArrayEquals(bytes(new File(mine, "clip.mp4")), fetch(video.getStringExtra("url")));

        // image: the picture viewer at that image
        click(rv, "pic one.png");
        Intent pic = nextActivity(a);
        assertEquals(PicBrowseActivity.class.getName(), pic.getComponent().getClassName());
        String picUrl = pic.getStringArrayListExtra("list").get(pic.getIntExtra("index", -1));
        assertArrayEquals(bytes(new File(mine, "pic one.png")), fetch(picUrl));

        // other: another app views the HTTP URL
        click(rv, "note.txt");
        Intent other = nextActivity(a);
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("text/plain", other.getType());
        assertArrayEquals(bytes(new File(mine, "note.txt")), fetch(other.getDataString()));
    }

    // --- helpers: what a user taps, and what the screen shows ---

    public static Fragment serverFragment(MainActivity a) {
        return fragment(a, BaseServerFragment.class);
    }

    public static <T> T fragment(MainActivity a, Class<T> type) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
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
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return out;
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
}
