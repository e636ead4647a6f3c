/*
 * Checks three rules under Robolectric: which new names FileUtils.checkFileName accepts, how
 * FileUtils.getUniqueFile numbers a taken name, and how the local and device list comparators
 * order entries for each value of the SPUtils sort setting. The sort test builds folders and files
 * in the app folder with stamped modification times. It then reads them back through small
 * subclasses of BaseLocalFragment and BaseServerFragment that expose the fragments' filter and
 * comparators.
 */
package com.fenvitor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvitor.App;
import com.fenvitor.fragment.BaseLocalFragment;
import com.fenvitor.fragment.BaseServerFragment;
import com.fenvitor.model.ServerFile;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules under the phone jobs: new names, unique names on paste, the listing order. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    @Test
    public void newNamesAreChecked() {
        // Two characters, inner spaces, a leading dot and non-Latin characters all pass.
        for (String good : new String[]{"ab", "New folder", "a.txt", ".hidden", "照片 2"}) {
            assertTrue(good, FileUtils.checkFileName(good));
        }
        char[] long256 = new char[256];
        Arrays.fill(long256, 'x');
        // One character fails where two pass, and 256 characters fail. Leading or trailing spaces,
        // a trailing dot, a tab and each of / \ : * ? " < > | are also rejected.
        for (String bad : new String[]{"", null, "a", " ab", "ab ", "ab.", "a/b", "a\\b", "a:b", "a*b", "a?b",
                "a\"b", "a<b", "a>b", "a|b", "a\tb", new String(long256)}) {
            assertFalse(bad, FileUtils.checkFileName(bad));
        }
    }

    @Test
    public void takenNamesGetTheNextNumber() throws Exception {
        File dir = App.getInstance().getDocumentsDir();
        File png = new File(dir, "a.png");
        // a.png itself was never created, yet the answer is a(1).png, so numbering starts at the
        // given number rather than trying the bare name. The next call shows that a number whose
        // file exists is skipped.
        assertEquals("a(1).png", FileUtils.getUniqueFile(png, 1).getName());
        assertTrue(new File(dir, "a(1).png").createNewFile());
        assertEquals("a(2).png", FileUtils.getUniqueFile(png, 1).getName());
        assertEquals("README(1)", FileUtils.getUniqueFile(new File(dir, "README"), 1).getName());
        // The number goes before the last extension only (a.tar.gz gives a.tar(1).gz); a name with
        // no dot gets it at the end, as in README(1).
        assertEquals("a.tar(1).gz", FileUtils.getUniqueFile(new File(dir, "a.tar.gz"), 1).getName());
        assertEquals(dir, FileUtils.getUniqueFile(png, 1).getParentFile());
    }

    @Test
    public void listingOrderFollowsTheSortSetting() throws Exception {
        App app = App.getInstance();
        File mosaic = app.getAppDir();
        // Base time; each entry's second field below is a count of minutes after it.
        long t = 1500000000000L;
        // Folders: the media folders, Temp, Alpha, zeta; files: a.txt, b.txt, C.txt (mixed case).
        String[][] made = {{"Alpha", "1"}, {"Temp", "2"}, {"zeta", "3"}, {"a.txt", "1"}, {"C.txt", "2"}, {"b.txt", "3"},
                {"Videos", "4"}, {"Music", "5"}, {"Photos", "6"}, {"Documents", "7"}};
        for (String[] m : made) {
            File f = new File(mosaic, m[0]);
            // Names with a dot become empty files, the rest become folders.
            if (m[0].contains(".")) f.createNewFile();
            else f.mkdirs();
            // Alpha and a.txt are at 1 minute, Temp and C.txt at 2, zeta and b.txt at 3, and
            // Videos, Music, Photos and Documents at 4 to 7. Newest first thus gives Documents,
            // Photos, Music, Videos, then zeta, Temp, Alpha, then b, C, a.
            f.setLastModified(t + Long.parseLong(m[1]) * 60000);
        }

        // The media folders come first, in the order of the setting among themselves.
        String[][] expected = {
                {"Documents", "Music", "Photos", "Videos", "Alpha", "Temp", "zeta", "a.txt", "b.txt", "C.txt"},  // name up
                {"Videos", "Photos", "Music", "Documents", "zeta", "Temp", "Alpha", "C.txt", "b.txt", "a.txt"},  // name down
                {"Documents", "Photos", "Music", "Videos", "zeta", "Temp", "Alpha", "b.txt", "C.txt", "a.txt"},  // newest first
                {"Videos", "Music", "Photos", "Documents", "Alpha", "Temp", "zeta", "a.txt", "C.txt", "b.txt"}}; // oldest first
        Lister lister = new Lister();
        // Sort values 0 to 3 match the rows above. In every row folders come before files and the
        // media folders before other folders. Name order ignores case, so C.txt falls after b.txt.
        for (int sort = 0; sort < expected.length; sort++) {
            // The lister is built once before the loop, yet its order follows each new setting, so
            // the comparator reads the setting at compare time.
            new SPUtils().setSort(sort);
            assertEquals("sort " + sort, Arrays.asList(expected[sort]), lister.sorted(mosaic));
        }

        // Files of the same time rank equal both ways, on the phone and on the device.
        File same = new File(mosaic, "same.txt");
        same.createNewFile();
        // same.txt gets a.txt's time, 1 minute. Under both time sorts the comparator must then
        // return 0 rather than break the tie by name.
        same.setLastModified(t + 60000);
        FTPFile a = new FTPFile(), b = new FTPFile();
        for (FTPFile f : new FTPFile[]{a, b}) {
            f.setType(FTPFile.FILE_TYPE);
            f.setName(f == a ? "a.txt" : "b.txt");
            f.setTimestamp(java.util.Calendar.getInstance());
            // Both device entries get exactly time t, differing only in name.
            f.getTimestamp().setTimeInMillis(t);
        }
        DeviceLister onDevice = new DeviceLister();
        for (int sort = 2; sort <= 3; sort++) {
            new SPUtils().setSort(sort);
            assertEquals(0, lister.compare(new File(mosaic, "a.txt"), same));
            assertEquals(0, onDevice.compare(new ServerFile(a, "/a.txt", null, null), new ServerFile(b, "/b.txt", null, null)));
        }
    }

    /** The phone list's filter and comparator, as LocalFragment applies them. */
    private static class Lister extends BaseLocalFragment {
        Lister() {
            // The fragment is built directly and never attached, so mSpu is filled here by hand.
            mSpu = new SPUtils();
        }

        List<String> sorted(File folder) {
            List<File> files = new ArrayList<>(Arrays.asList(folder.listFiles(mLocFileFilter)));
            Collections.sort(files, mLocFileComparator);
            List<String> names = new ArrayList<>();
            for (File f : files) names.add(f.getName());
            return names;
        }

        int compare(File a, File b) {
            return mLocFileComparator.compare(a, b);
        }
    }

    /** The device list's comparator. */
    private static class DeviceLister extends BaseServerFragment {
        DeviceLister() {
            mSpu = new SPUtils();
        }

        int compare(ServerFile a, ServerFile b) {
            return mServerFileComparator.compare(a, b);
        }
    }
}
