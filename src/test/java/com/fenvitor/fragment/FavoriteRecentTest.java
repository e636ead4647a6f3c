/*
 * Checks the favourite and recent tabs against phone files in the Documents folder, both on screen
 * and in the MyDB tables. setUp writes two files and a folder holding one file, opens the phone
 * tab and enters Documents. The tests then select or open items there, switch tabs, and compare
 * the listed names and the stored paths. The private helpers find a tab's fragment by class, then
 * its RecyclerView, and look items up by their shown name, so each step goes through the views a
 * user would touch.
 */
package com.fenvitor.fragment;

import static com.fenvitor.TestSupport.listedItem;
import static com.fenvitor.TestSupport.listedNames;
import static com.fenvitor.TestSupport.loaded;
import static com.fenvitor.TestSupport.tapListedItem;
import static com.fenvitor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.database.MyDB;
import com.fenvitor.model.Favorite;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The favourite and recent tabs, with phone files. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRecentTest {

    private App app;
    private MainActivity activity;
    private File a;
    private File b;
    private File sub;

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    @Before
    public void setUp() throws Exception {
        app = App.getInstance();
        a = write(new File(app.getDocumentsDir(), "a.txt"), 1);
        b = write(new File(app.getDocumentsDir(), "b.txt"), 1);
        sub = new File(app.getDocumentsDir(), "sub");
        write(new File(sub, "inner.txt"), 1);
        // open MOSAIC/Documents in the phone tab
        activity = TestSupport.openPhoneTab();
        loaded(() -> click(LocalFragment.class, "Documents"));
    }

    @Test
    public void favouritesAreAddedListedOpenedDeletedAndCleared() {
        // Add a phone folder and file with the favourite action.
        item(LocalFragment.class, "sub").performLongClick();
        click(LocalFragment.class, "a.txt");
        activity.findViewById(R.id.action_favorite).performClick();
        // Favourites are stored as absolute paths, so they are compared with the files' paths, not
        // their names.
        assertEquals(new HashSet<>(Arrays.asList(sub.getAbsolutePath(), a.getAbsolutePath())), favourites());

        // The favourite tab lists them; a tap on the folder opens it in the phone tab.
        activity.findViewById(R.id.tab_favorite).performClick();
        // The tab loads its list after the click, so the count is polled first; the names are then
        // compared as a set because their order is not checked.
        TestSupport.waitFor(() -> names(FavoriteFragment.class).size() == 2, 20000);
        assertEquals(new HashSet<>(Arrays.asList("sub", "a.txt")), new HashSet<>(names(FavoriteFragment.class)));
        // Tapping a favourite folder switches to the phone tab and shows that folder's one file.
        loaded(() -> click(FavoriteFragment.class, "sub"));
        assertTrue(activity.findViewById(R.id.tab_local).isSelected());
        assertEquals("sub", ((TextView) fragmentView(LocalFragment.class).findViewById(R.id.titlebar_title)).getText().toString());
        assertEquals(Arrays.asList("inner.txt"), names(LocalFragment.class));

        // Delete the selected after confirmation, then clear all.
        activity.findViewById(R.id.tab_favorite).performClick();
        // Going back to the favourite tab lists both items again before one is deleted.
        TestSupport.waitFor(() -> names(FavoriteFragment.class).size() == 2, 20000);
        deleteSelected(FavoriteFragment.class, "a.txt");
        assertEquals(new HashSet<>(Arrays.asList(sub.getAbsolutePath())), favourites());
        TestSupport.waitFor(() -> names(FavoriteFragment.class).equals(Arrays.asList("sub")), 20000);
        fragmentView(FavoriteFragment.class).findViewById(R.id.clear_favorite).performClick();
        positive();
        assertEquals(0, favourites().size());
        TestSupport.waitFor(() -> names(FavoriteFragment.class).isEmpty(), 20000);
    }

    @Test
    public void recentListsOpenedFilesOpensDeletesAndClears() {
        // Open two phone files: each goes to Recent.
        click(LocalFragment.class, "a.txt");
        click(LocalFragment.class, "b.txt");

        activity.findViewById(R.id.tab_recent).performClick();
        TestSupport.waitFor(() -> names(RecentFragment.class).size() == 2, 20000);
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), new HashSet<>(names(RecentFragment.class)));
        click(RecentFragment.class, "b.txt");
        // Tapping a recent file starts a view intent for it, which is read from the activity's
        // queue of started intents.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath().endsWith("/b.txt"));

        deleteSelected(RecentFragment.class, "a.txt");
        // Only b.txt's path is left in the recent table after a.txt is removed.
        assertEquals(new HashSet<>(Arrays.asList(b.getAbsolutePath())), recent());
        // The list changes after the delete, so it is polled until only b.txt remains.
        TestSupport.waitFor(() -> names(RecentFragment.class).equals(Arrays.asList("b.txt")), 20000);
        fragmentView(RecentFragment.class).findViewById(R.id.clear_recent).performClick();
        positive();
        assertEquals(0, recent().size());
        TestSupport.waitFor(() -> names(RecentFragment.class).isEmpty(), 20000);
    }

    /** Long press selects one item; the title bar's remove icon deletes it after confirmation. */
    private void deleteSelected(Class<? extends Fragment> type, String name) {
        // The remove icon stays hidden until an item is selected; the long press both selects the
        // item and shows the icon.
        View remove = fragmentView(type).findViewById(R.id.titlebar_ricon);
        assertEquals(View.GONE, remove.getVisibility());
        item(type, name).performLongClick();
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        positive();
    }

    private static void positive() {
        // The latest dialog is taken to be the confirmation just shown, and idling lets posted
        // work finish before callers read the database.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private HashSet<String> favourites() {
        // Each call opens and closes its own MyDB, and collecting into a set drops both order and
        // duplicate paths.
        MyDB db = new MyDB(app);
        HashSet<String> paths = new HashSet<>();
        for (Favorite f : db.getAllFavorite()) paths.add(f.getPath());
        db.close();
        return paths;
    }

    private HashSet<String> recent() {
        MyDB db = new MyDB(app);
        HashSet<String> paths = new HashSet<>();
        for (Favorite f : db.getAllRecent()) paths.add(f.getPath());
        db.close();
        return paths;
    }

    private View fragmentView(Class<? extends Fragment> type) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        // Finding no attached fragment of that type fails the test with the class name.
        throw new AssertionError(type.getName());
    }

    private RecyclerView list(Class<? extends Fragment> type) {
        return fragmentView(type).findViewById(R.id.recyclerview);
    }

    private List<String> names(Class<? extends Fragment> type) {
        return listedNames(list(type));
    }

    /**
     * Items are found by their shown name, not by their position.
     */
    private View item(Class<? extends Fragment> type, String name) {
        return listedItem(list(type), name);
    }

    private void click(Class<? extends Fragment> type, String name) {
        tapListedItem(list(type), name);
    }
}
