package com.fenvitor.fragment;

import static com.fenvitor.DeviceSupport.PUBLIC;
import static com.fenvitor.DeviceSupport.bytes;
import static com.fenvitor.DeviceSupport.click;
import static com.fenvitor.DeviceSupport.color;
import static com.fenvitor.DeviceSupport.confirm;
import static com.fenvitor.DeviceSupport.fetch;
import static com.fenvitor.DeviceSupport.item;
import static com.fenvitor.DeviceSupport.longClick;
import static com.fenvitor.DeviceSupport.names;
import static com.fenvitor.DeviceSupport.nextActivity;
import static com.fenvitor.DeviceSupport.serverFragment;
import static com.fenvitor.DeviceSupport.title;
import static com.fenvitor.DeviceSupport.titleColor;
import static com.fenvitor.DeviceSupport.waitFor;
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
import com.fenvitor.DeviceSupport;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.activity.PicBrowseActivity;
import com.fenvitor.service.PlayFileService;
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

/** Jobs 9 and 12 over SMB: the device's files in the server tab, against the stand-in's Samba. */
@RunWith(RobolectricTestRunner.class)
public class SmbFragmentTest {

    private File mine;

    @Rule
    public final TestRule setUpAndTearDown = DeviceSupport.setUpAndTearDown(() -> mine);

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

        // a long press, then select all: every row shows selected after the reload
        longClick(rv, "a.txt");
        a.findViewById(R.id.action_all).performClick();
        waitFor(() -> item(rv, "a.txt").isSelected() && item(rv, "b.txt").isSelected());
        // a tap takes b.txt out again, so delete leaves it
        click(rv, "b.txt");
        a.findViewById(R.id.action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(rv).equals(List.of("b.txt")) && BaseFragment.mActionMode == 0);
        assertArrayEquals(new String[] {"b.txt"}, mine.list());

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
}
