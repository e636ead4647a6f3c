/*
 * Tests, under Robolectric, that device files picked in the server tab become download records,
 * that a completion broadcast moves a record to done and copies its bytes into an app folder, and
 * that the manage screen can delete one record or clear them all. The first test drives the UI and
 * then plays the system DownloadManager's part itself: for each pending record it writes the
 * request URL's content to the request's destination, marks the request successful and broadcasts
 * completion. The second test calls the database directly. The list helpers at the end read file
 * names off the manage screen's list views.
 */
package com.fenvitor.activity;

import static com.fenvitor.DeviceSupport.PUBLIC;
import static com.fenvitor.DeviceSupport.bytes;
import static com.fenvitor.DeviceSupport.click;
import static com.fenvitor.DeviceSupport.fetch;
import static com.fenvitor.DeviceSupport.longClick;
import static com.fenvitor.DeviceSupport.openInDocuments;
import static com.fenvitor.DeviceSupport.serverFragment;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.App;
import com.fenvitor.DeviceSupport;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.database.MyDB;
import com.fenvitor.model.DownloadItem;
import com.fenvitor.service.PlayFileService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Downloads of device files, and what the download records do when one completes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The folder holding the files to download. The rule reads it through a lambda, so it gets the
     * value assigned during the test rather than the null present when the rule is built.
     */
    private File mine;

    @Rule
    public final TestRule setUpAndTearDown = DeviceSupport.setUpAndTearDown(() -> mine);

    @Test
    public void downloadsDeviceFilesAndManagesTheRecords() throws Exception {
        // A dedicated folder under the device's public Documents, holding one text file and a copy
        // of a sample PNG, gives the downloads known bytes to compare against afterwards.
        mine = new File(PUBLIC, "sda1/Documents/t_t3_download");
        mine.mkdirs();
        Files.write(new File(mine, "one.txt").toPath(), "first file".getBytes());
        Files.copy(new File(PUBLIC, "sda1/Photos/sample.png").toPath(), new File(mine, "two.png").toPath());
        App app = (App) RuntimeEnvironment.getApplication();
        MainActivity a = TestSupport.mainLoggedOn();
        // MainActivity started the HTTP service; Android would create it
        Robolectric.buildService(PlayFileService.class).create();

        a.findViewById(R.id.tab_server).performClick();
        RecyclerView rv = openInDocuments(a, mine);
        Fragment f = serverFragment(a);
        // a long press selects the first, a tap adds the second
        longClick(rv, "one.txt");
        click(rv, "two.png");
        a.findViewById(R.id.action_download).performClick();

        // the menu's download entry shows both as downloading
        f.getView().findViewById(R.id.titlebar_ricon).performClick();
        // The title bar icon opens a popup menu. Its download entry starts DownloadManageActivity,
        // so the intent's class is checked and then that same intent is launched.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_download).performClick();
        Intent manage = shadowOf(a).getNextStartedActivity();
        assertEquals(DownloadManageActivity.class.getName(), manage.getComponent().getClassName());
        DownloadManageActivity m = TestSupport.launch(DownloadManageActivity.class, manage);
        // The order of rows is not part of the contract, so the names are sorted before they are
        // compared.
        assertEquals(List.of("one.txt", "two.png"), sorted(rows(m, R.id.download_list_downloading)));
        assertEquals(List.of(), rows(m, R.id.download_list_done));

        // the system downloads each request's URL to its destination, then tells the app
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // Records with status 0 are those still downloading. Each one holds the DownloadManager id
        // that finds its shadow request.
        for (DownloadItem item : new MyDB(app).getDownloadItemsByStatus(0)) {
            long id = item.getDownloadId();
            DownloadManager.Request request = sdm.getRequest(id);
            File destination = new File(shadowOf(request).getDestination().getPath());
            // fetch reads the bytes served at the request's URL, and they are written where the
            // real system would save them. The status is set to successful before the broadcast,
            // because the second test shows that completion marks only a record the system saved.
            Files.write(destination.toPath(), fetch(shadowOf(request).getUri().toString()));
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // setPackage sends the completion broadcast to the app's own receivers only.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Lets the main looper run the receiver's work before the copied files are compared.
        TestSupport.idle();
        // The text file ends up in the app's Documents folder and the PNG in its Photos folder, so
        // the destination follows the kind of file.
        assertArrayEquals(bytes(new File(mine, "one.txt")), bytes(new File(app.getDocumentsDir(), "one.txt")));
        assertArrayEquals(bytes(new File(mine, "two.png")), bytes(new File(app.getPhotosDir(), "two.png")));

        // done once completed; delete one, then clear all
        m = TestSupport.launch(DownloadManageActivity.class, manage);
        assertEquals(List.of(), rows(m, R.id.download_list_downloading));
        assertEquals(List.of("one.txt", "two.png"), sorted(rows(m, R.id.download_list_done)));
        // The first row's name is kept so that deleting position 0 can be checked by name,
        // whichever of the two files sorted first.
        String first = rows(m, R.id.download_list_done).get(0);
        row(m, R.id.download_list_done, 0).findViewById(R.id.download_delete).performClick();
        List<String> left = rows(m, R.id.download_list_done);
        assertEquals(1, left.size());
        assertFalse(left.contains(first));
        m.findViewById(R.id.download_clear_all).performClick();
        assertEquals(List.of(), rows(m, R.id.download_list_done));
        // Clear all also removes the done records (status 1) from the database, not just their
        // rows.
        assertEquals(0, new MyDB(app).getDownloadItemsByStatus(1).size());
    }

    @Test
    public void completionOnlyMarksARecordTheSystemSaved() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        MyDB db = new MyDB(app);
        // a completion for an id without a record changes nothing
        db.insertDownload(7, "http://x/a.txt", "a.txt", new File(app.getDocumentsDir(), "a.txt").getAbsolutePath());
        // Id 8 has no record, so nothing may change and the one pending record must still be
        // there.
        db.setDownloadSuccessById(8);
        assertEquals(1, db.getDownloadItemsByStatus(0).size());
        // the system has no saved file for it: the record stays downloading, nothing is copied
        db.setDownloadSuccessById(7);
        assertEquals(1, db.getDownloadItemsByStatus(0).size());
        assertEquals(0, db.getDownloadItemsByStatus(1).size());
        assertFalse(new File(app.getDocumentsDir(), "a.txt").exists());
    }

    /**
     * Returns a sorted copy, leaving the list it was given in its original order.
     */
    private static List<String> sorted(List<String> names) {
        List<String> out = new ArrayList<>(names);
        Collections.sort(out);
        return out;
    }

    private static ListView list(DownloadManageActivity m, int id) {
        ListView list = m.findViewById(id);
        // populateItems makes the shadow list create its child views from the adapter. Without it,
        // a list that was never laid out would report no children to getChildAt and getChildCount.
        shadowOf(list).populateItems();
        return list;
    }

    private static android.view.View row(DownloadManageActivity m, int id, int position) {
        // Positions count from the first child view, so 0 is the top row.
        return list(m, id).getChildAt(position);
    }

    private static List<String> rows(DownloadManageActivity m, int id) {
        ListView list = list(m, id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's download_name view holds the file name. A list with no rows gives an
            // empty result.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.download_name)).getText().toString());
        }
        return out;
    }
}
