package com.fenvitor.fragment;

import static com.fenvitor.DeviceSupport.PUBLIC;
import static com.fenvitor.DeviceSupport.bytes;
import static com.fenvitor.DeviceSupport.click;
import static com.fenvitor.DeviceSupport.color;
import static com.fenvitor.DeviceSupport.confirm;
import static com.fenvitor.DeviceSupport.fetch;
import static com.fenvitor.DeviceSupport.longClick;
import static com.fenvitor.DeviceSupport.names;
import static com.fenvitor.DeviceSupport.nextActivity;
import static com.fenvitor.DeviceSupport.serverFragment;
import static com.fenvitor.DeviceSupport.title;
import static com.fenvitor.DeviceSupport.titleColor;
import static com.fenvitor.DeviceSupport.openInDocuments;
import static com.fenvitor.DeviceSupport.waitFor;
import static com.fenvitor.TestSupport.fragment;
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
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.player.VideoPlayActivity;
import com.fenvitor.App;
import com.fenvitor.Constant;
import com.fenvitor.DeviceSupport;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.activity.PicBrowseActivity;
import com.fenvitor.utils.SPUtils;
import com.music.service.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jobs 10, 12 and 11 over FTP. The stand-in's Samba keeps running for the other tests, so the
 * SMB logon is made to fail the way a device without SMB would: the stored SMB password is wrong.
 */
@RunWith(RobolectricTestRunner.class)
public class FTPFragmentTest {

    private File mine;

    @Rule
    public final TestRule setUpAndTearDown = DeviceSupport.setUpAndTearDown(() -> mine);

    /** Logs on over FTP and waits until the drives were found on the server. */
    private MainActivity ftpLoggedOn() {
        new SPUtils().getSP().edit().putString(SPUtils.KEY_SERVER_PASSWORD, "not-the-password").commit();
        MainActivity a = TestSupport.mainLoggedOn();
        assertEquals(MainActivity.MODE_DEVICE_FTP, a.MODE_DEVICE);
        waitFor(() -> "/sda1".equals(Constant.SERVER_INNERSTORAGE_FTP) && "/sdb1".equals(Constant.SERVER_USBSTORAGE_FTP));
        return a;
    }

    @Test
    public void browsesAndManagesDeviceFilesOverFtp() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_ftp_manage");
        mine.mkdirs();
        Files.write(new File(mine, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(mine, "b.txt").toPath(), "b".getBytes());

        MainActivity a = ftpLoggedOn();
        a.findViewById(R.id.tab_server).performClick();
        Fragment f = serverFragment(a);
        assertTrue(f instanceof FTPFragment);
        RecyclerView rv = f.getView().findViewById(R.id.recyclerview);

        // the inner storage with its media folders, the USB button for the second drive
        waitFor(() -> names(rv).size() >= 4);
        assertEquals(Set.of("Videos", "Music", "Photos", "Documents"), new HashSet<>(names(rv).subList(0, 4)));
        assertEquals("MOSAIC", title(f));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.browse_usb).getVisibility());

        // Videos has the red title bar, as on SMB and the phone; back returns to the drive
        click(rv, "Videos");
        waitFor(() -> "Videos".equals(title(f)));
        assertEquals(color(R.color.theme_red), titleColor(f));
        a.onBackPressed();
        waitFor(() -> "MOSAIC".equals(title(f)) && names(rv).contains("Documents"));

        f.getView().findViewById(R.id.browse_usb).performClick();
        waitFor(() -> "USB disk".equals(title(f)) && names(rv).contains("sample.txt"));
        a.onBackPressed();
        waitFor(() -> "MOSAIC".equals(title(f)) && names(rv).contains("Documents"));

        click(rv, "Documents");
        waitFor(() -> names(rv).contains(mine.getName()));
        click(rv, mine.getName());
        waitFor(() -> names(rv).equals(List.of("a.txt", "b.txt")));

        f.getView().findViewById(R.id.titlebar_ricon).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_create_folder).performClick();
        confirm("newdir");
        waitFor(() -> names(rv).contains("newdir"));
        assertTrue(new File(mine, "newdir").isDirectory());

        longClick(rv, "newdir");
        a.findViewById(R.id.action_edit).performClick();
        confirm("renamed");
        waitFor(() -> names(rv).contains("renamed"));
        assertTrue(new File(mine, "renamed").isDirectory());
        assertFalse(new File(mine, "newdir").exists());

        a.findViewById(R.id.action_all).performClick();
        assertEquals(1, BaseFragment.mActionMode);
        a.findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(rv).isEmpty() && BaseFragment.mActionMode == 0);
        assertEquals(0, mine.list().length);
    }

    @Test
    public void opensDeviceFilesThroughPort120() throws Exception {
        mine = new File(PUBLIC, "sda1/Documents/t_t3_ftp_open");
        mine.mkdirs();
        Files.copy(new File(PUBLIC, "sda1/Music/sample.wav").toPath(), new File(mine, "song.wav").toPath());
        Files.write(new File(mine, "clip.mp4").toPath(), "not really a video".getBytes());
        Files.copy(new File(PUBLIC, "sda1/Photos/sample.png").toPath(), new File(mine, "pic one.png").toPath());
        Files.write(new File(mine, "note.txt").toPath(), "a note".getBytes());

        App app = (App) RuntimeEnvironment.getApplication();
        new SPUtils().setDefaultPlayer(true);
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        MainActivity a = ftpLoggedOn();
        a.findViewById(R.id.tab_server).performClick();
        RecyclerView rv = openInDocuments(a, mine);

        click(rv, "song.wav");
        waitFor(() -> app.mMusicService != null && app.mMusicService.isPlay());
        assertEquals("song.wav", ((TextView) a.findViewById(R.id.audio_name)).getText().toString());

        click(rv, "clip.mp4");
        Intent video = nextActivity(a);
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        String url = video.getStringExtra("url");
        assertTrue(url, url.startsWith("http://" + new SPUtils().getServerIP() + ":120/sda1/Documents/"));
        assertArrayEquals(bytes(new File(mine, "clip.mp4")), fetch(url));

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
        a.findViewById(R.id.tab_local).performClick();
        RecyclerView local = fragment(a, LocalFragment.class).getView().findViewById(R.id.recyclerview);
        waitFor(() -> names(local).contains("up.txt"));
        longClick(local, "up.txt");
        a.findViewById(R.id.action_download).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.actionbar_upload).getVisibility());

        openInDocuments(a, mine);
        a.findViewById(R.id.actionbar_upload).performClick();
        waitFor(() -> new File(mine, "up.txt").length() == phoneFile.length());
        assertArrayEquals(bytes(phoneFile), bytes(new File(mine, "up.txt")));
    }
}
