/*
 * Drives LocalFragment inside a Robolectric-started MainActivity against per-test storage. Each
 * test writes files into the app's folders, opens the phone tab, then taps items, menus and
 * dialogs. It then checks the list, the title bar, the started intents and the recent-files
 * database. Listing happens off the main thread, so any action that reloads the list goes through
 * loaded, and expected contents go through showing, which polls until the list matches. The view
 * helpers dereference the activity and fragment fields, so they work only after openLocalTab has
 * set them. setUp empties FileProvider's root cache so that content URIs are built from the
 * current test's storage and not a previous one.
 */
package com.fenvitor.fragment;

import static com.fenvitor.TestSupport.fragment;
import static com.fenvitor.TestSupport.listedItem;
import static com.fenvitor.TestSupport.listedNames;
import static com.fenvitor.TestSupport.loaded;
import static com.fenvitor.TestSupport.tapListedItem;
import static com.fenvitor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.player.VideoPlayActivity;
import com.fenvitor.App;
import com.fenvitor.DeviceSupport;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.activity.PicBrowseActivity;
import com.fenvitor.database.MyDB;
import com.fenvitor.model.Favorite;
import com.fenvitor.utils.SPUtils;
import com.music.service.MusicService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Browsing, managing and opening phone files in the phone tab. */
@RunWith(RobolectricTestRunner.class)
public class LocalFragmentTest {

    private App app;
    /**
     * Set by openLocalTab, like local below; until then both are null and every view helper would
     * throw.
     */
    private MainActivity activity;
    private LocalFragment local;

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = App.getInstance();
        // FileProvider keeps the storage roots it read first, but each test has its own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void browsesTheAppFolderItsMediaFoldersAndTheSdCard() throws Exception {
        // "Mine" is a user folder beside the four media folders, so the app folder should list
        // five entries.
        new File(app.getAppDir(), "Mine").mkdirs();
        // A file in Temp makes the folder non-empty, so the later check shows Temp is hidden even
        // when it has content.
        write(new File(app.getTempDir(), "cached.jpg"), 10);
        File docs = app.getDocumentsDir();
        write(new File(docs, "a.txt"), 1);
        write(new File(docs, "b.txt"), 1);
        // Dot-named, so it stays out of the listing until hidden files are switched on further
        // down.
        write(new File(docs, ".secret"), 1);
        write(new File(app.getMusicDir(), "song.mp3"), 1);
        openLocalTab();

        // The app folder: the four media folders and the user's, Temp hidden, "browse SD" offered.
        assertEquals(new HashSet<>(Arrays.asList("Videos", "Music", "Photos", "Documents", "Mine")), new HashSet<>(names()));
        // The set comparison ignores order, so this size check is what rules out an entry listed
        // twice.
        assertEquals(5, names().size());
        assertEquals(View.VISIBLE, view(R.id.browse_sd).getVisibility());
        assertEquals(R.color.theme_default, titleColour());

        // Each media folder has its title and colour; Back returns to the app folder.
        String[] folders = {"Videos", "Music", "Photos", "Documents"};
        int[] colours = {R.color.theme_red, R.color.theme_green, R.color.theme_orange, R.color.theme_blue};
        // Back runs only for the first three folders, so the loop ends inside Documents, where
        // a.txt and b.txt are then expected.
        for (int i = 0; i < folders.length; i++) {
            open(folders[i]);
            assertEquals(folders[i], title());
            assertEquals(folders[i], colours[i], titleColour());
            assertEquals(View.GONE, view(R.id.browse_sd).getVisibility());
            if (i < 3) back();
        }
        showing("a.txt", "b.txt");

        // The sort and hidden-file settings apply on the next listing (menu: refresh).
        new SPUtils().setSort(1);
        new SPUtils().setShowHidden(true);
        loaded(() -> menu(R.id.menu_refresh));
        // After the settings change, the order is b.txt, a.txt, .secret, which is the reverse of
        // the earlier a.txt, b.txt, and the hidden file now appears.
        showing("b.txt", "a.txt", ".secret");

        // Two loads at once still list each entry once.
        DeviceSupport.countBackgroundWork();
        local.loadFiles();
        local.loadFiles();
        // The expected list has exactly three names, so if the overlapping loads appended an entry
        // twice the list would never equal it and the wait would not succeed.
        DeviceSupport.waitFor(() -> names().equals(Arrays.asList("b.txt", "a.txt", ".secret")));

        // "browse SD" shows the SD card under the phone's name; Back comes back to MOSAIC.
        back();
        assertEquals("MOSAIC", title());
        // The SD card root is titled with Build.MODEL and contains the app folder as one of its
        // entries.
        loaded(() -> view(R.id.browse_sd).performClick());
        assertEquals(Build.MODEL, title());
        assertTrue(names().contains("MOSAIC"));
        assertEquals(View.GONE, view(R.id.browse_sd).getVisibility());
        back();
        assertEquals("MOSAIC", title());
        assertEquals(View.VISIBLE, view(R.id.browse_sd).getVisibility());

        // The menu switches the grid to a list and back.
        RecyclerView list = (RecyclerView) view(R.id.recyclerview);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        menu(R.id.menu_listview);
        assertFalse(new SPUtils().isGrid());
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        menu(R.id.menu_gridview);
        assertTrue(new SPUtils().isGrid());
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void createsRenamesSelectsSharesAndDeletes() throws Exception {
        File docs = app.getDocumentsDir();
        write(new File(docs, "a.txt"), 1);
        write(new File(docs, "b.txt"), 1);
        openLocalTab();
        open("Documents");
        showing("a.txt", "b.txt");

        // New folder: an invalid name is refused and the dialog stays; a valid one is created.
        menu(R.id.menu_create_folder);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = create.findViewById(R.id.filename);
        // The colon makes the name invalid: a toast appears and the dialog stays open so the user
        // can correct it.
        name.setText("bad:name");
        positive(create);
        assertEquals(app.getString(R.string.filename_hint_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(create.isShowing());
        name.setText("New folder");
        positive(create);
        assertTrue(new File(docs, "New folder").isDirectory());
        assertFalse(create.isShowing());
        showing("New folder", "a.txt", "b.txt");

        // Rename one item: the name is checked, then the file is renamed.
        item("a.txt").performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_1).getVisibility());
        activity.findViewById(R.id.action_edit).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText newName = rename.findViewById(R.id.filename);
        // The rename dialog is prefilled with the current name.
        assertEquals("a.txt", newName.getText().toString());
        newName.setText("c?.txt");
        positive(rename);
        assertEquals(app.getString(R.string.filename_hint_valid), ShadowToast.getTextOfLatestToast());
        newName.setText("c.txt");
        // Wrapped in loaded because a successful rename reloads the listing, after which selection
        // mode ends and the bar hides.
        loaded(() -> positive(rename));
        assertTrue(new File(docs, "c.txt").exists());
        assertFalse(new File(docs, "a.txt").exists());
        showing("New folder", "b.txt", "c.txt");
        assertEquals(View.GONE, activity.findViewById(R.id.actionbar_1).getVisibility());

        // Two selected: rename is off. Select all then selects every item.
        item("b.txt").performLongClick();
        click("c.txt");
        assertFalse(activity.findViewById(R.id.action_edit).isEnabled());
        loaded(() -> activity.findViewById(R.id.action_all).performClick());
        // Three is every item: New folder, b.txt and c.txt.
        assertEquals(3, selected().size());

        // Sharing with a folder selected is refused; files alone go out in one send.
        activity.findViewById(R.id.action_share).performClick();
        assertEquals(app.getString(R.string.tip_share_not_support), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A second tap on select-all clears the selection, so the button toggles between all and
        // none.
        loaded(() -> activity.findViewById(R.id.action_all).performClick());
        assertEquals(0, selected().size());
        item("b.txt").performLongClick();
        click("c.txt");
        // With only the two files selected, one ACTION_SEND_MULTIPLE carries both as content URIs,
        // not file paths.
        loaded(() -> activity.findViewById(R.id.action_share).performClick());
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        for (Object uri : send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertEquals("content", ((Uri) uri).getScheme());
        }

        // Delete asks first, then removes the selected folder.
        item("New folder").performLongClick();
        activity.findViewById(R.id.action_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_delete), shadowOf(confirm).getMessage().toString());
        // The folder is still there while the confirm dialog waits; only the positive button
        // deletes it.
        assertTrue(new File(docs, "New folder").exists());
        loaded(() -> positive(confirm));
        assertFalse(new File(docs, "New folder").exists());
        showing("b.txt", "c.txt");
    }

    @Test
    public void opensImagesAudioVideoAndOtherFilesAndAddsThemToRecent() throws Exception {
        // write returns the file it wrote, so its absolute path can be compared with the intent
        // extras.
        File a = write(new File(app.getPhotosDir(), "a.jpg"), 10);
        File b = write(new File(app.getPhotosDir(), "b.png"), 10);
        // A non-image file in Photos is listed but left out of the picture viewer's list, so b.png
        // sits at index 1, after a.jpg.
        write(new File(app.getPhotosDir(), "c.txt"), 1);
        File song = write(new File(app.getMusicDir(), "song.mp3"), 10);
        File clip = write(new File(app.getVideoDir(), "clip.mp4"), 10);
        File paper = write(new File(app.getDocumentsDir(), "paper.pdf"), 10);
        // With the default player setting on, video opens in the app's own player.
        new SPUtils().setDefaultPlayer(true);
        // The system binds MusicService as Android would, and the player knows the track.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MusicService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicService.class),
                new ComponentName(app, MusicService.class), binder);
        // Gives the shadow player a 60000 ms duration and no prepare delay for this path, so the
        // track can start playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        openLocalTab();

        // An image opens the picture viewer at that image among the folder's images.
        open("Photos");
        showing("a.jpg", "b.png", "c.txt");
        click("b.png");
        Intent pictures = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicBrowseActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()), pictures.getStringArrayListExtra("list"));
        assertEquals(1, pictures.getIntExtra("index", -1));

        // Audio plays in the app's music service.
        back();
        open("Music");
        showing("song.mp3");
        click("song.mp3");
        // Playback starts only after the asynchronous bind, so this waits up to 20000 ms for the
        // service to be set and playing.
        TestSupport.waitFor(() -> app.mMusicService != null && app.mMusicService.isPlay(), 20000);

        // Video opens the app's player, or another app when the player setting is off.
        back();
        open("Videos");
        showing("clip.mp4");
        click("clip.mp4");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), video.getStringExtra("url"));
        // The setting is read when the item is tapped, so the same item now opens through
        // ACTION_VIEW without a reload.
        new SPUtils().setDefaultPlayer(false);
        click("clip.mp4");
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("video/*", other.getType());
        // The authority is the app's FileProvider, so the other app receives a content URI.
        assertEquals("com.fenvitor.fileProvider", other.getData().getAuthority());

        // Other files open in another app through the FileProvider.
        back();
        open("Documents");
        showing("paper.pdf");
        click("paper.pdf");
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        Uri uri = pdf.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.fenvitor.fileProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/MOSAIC/Documents/paper.pdf"));
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Every opened file is in Recent.
        List<String> recent = new ArrayList<>();
        MyDB db = new MyDB(app);
        for (Favorite f : db.getAllRecent()) recent.add(f.getPath());
        db.close();
        assertEquals(new HashSet<>(Arrays.asList(b.getAbsolutePath(), song.getAbsolutePath(), clip.getAbsolutePath(),
                paper.getAbsolutePath())), new HashSet<>(recent));
    }

    /** Starts the main screen and taps the phone tab, which shows the MOSAIC folder. */
    private void openLocalTab() throws InterruptedException {
        // openPhoneTab returns the started activity, and the fragment is looked up in it by class;
        // the title check confirms the app folder is showing.
        activity = TestSupport.openPhoneTab();
        local = fragment(activity, LocalFragment.class);
        assertEquals("MOSAIC", title());
    }

    /**
     * Opening a folder reloads the list, so the tap is wrapped in loaded to wait for it.
     */
    private void open(String folder) {
        loaded(() -> click(folder));
    }

    private View view(int id) {
        return local.getView().findViewById(id);
    }

    private String title() {
        return ((TextView) view(R.id.titlebar_title)).getText().toString();
    }

    /**
     * The title bar's background colour is mapped back to one of five colour resources so tests
     * can compare ids. It returns 0 when none matches, which fails the caller's assertion, and a
     * background that is not a ColorDrawable throws ClassCastException.
     */
    private int titleColour() {
        int colour = ((ColorDrawable) view(R.id.titlebar).getBackground()).getColor();
        for (int id : new int[]{R.color.theme_default, R.color.theme_red, R.color.theme_green, R.color.theme_orange, R.color.theme_blue}) {
            if (app.getColor(id) == colour) return id;
        }
        return 0;
    }

    /** The names the list shows, in order. */
    private List<String> names() {
        return listedNames((RecyclerView) view(R.id.recyclerview));
    }

    /**
     * Only attached child views are read, so items scrolled out of the RecyclerView are never
     * counted as selected.
     */
    private List<String> selected() {
        RecyclerView list = local.getView().findViewById(R.id.recyclerview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(R.id.file_item).isSelected()) {
                names.add(((TextView) child.findViewById(R.id.file_name)).getText().toString());
            }
        }
        return names;
    }

    private void showing(String... names) {
        try {
            // Polls for up to 20000 ms for the exact list, in order.
            TestSupport.waitFor(() -> names().equals(Arrays.asList(names)), 20000);
        } catch (AssertionError e) {
            // The listing is read again here, so the message shows the list as it is at the time
            // of failure.
            throw new AssertionError("listed " + names() + ", expected " + Arrays.asList(names));
        }
    }

    private void back() {
        loaded(() -> activity.onBackPressed());
    }

    private View item(String name) {
        return listedItem((RecyclerView) view(R.id.recyclerview), name);
    }

    private void click(String name) {
        tapListedItem((RecyclerView) view(R.id.recyclerview), name);
    }

    /** Opens the title bar menu and taps one of its entries. */
    private void menu(int entry) {
        // The tap on the title bar's right icon opens a PopupWindow, which is found through the
        // application shadow as the most recent one.
        view(R.id.titlebar_ricon).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        popup.getContentView().findViewById(entry).performClick();
    }

    private static void positive(AlertDialog dialog) {
        // TestSupport.idle runs after the click and before the caller's checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }
}
