package com.fenvitor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvitor.App;
import com.fenvitor.fragment.BaseLocalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The rules under the phone jobs: new names, unique names on paste, the listing order. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    @Test
    public void newNamesAreChecked() {
        for (String good : new String[]{"ab", "New folder", "a.txt", ".hidden", "照片 2"}) {
            assertTrue(good, FileUtils.checkFileName(good));
        }
        char[] long256 = new char[256];
        Arrays.fill(long256, 'x');
        for (String bad : new String[]{"", null, "a", " ab", "ab ", "ab.", "a/b", "a\\b", "a:b", "a*b", "a?b",
                "a\"b", "a<b", "a>b", "a|b", "a\tb", new String(long256)}) {
            assertFalse(bad, FileUtils.checkFileName(bad));
        }
    }

    @Test
    public void takenNamesGetTheNextNumber() throws Exception {
        File dir = App.getInstance().getDocumentsDir();
        File png = new File(dir, "a.png");
        assertEquals("a(1).png", FileUtils.getUniqueFile(png, 1).getName());
        assertTrue(new File(dir, "a(1).png").createNewFile());
        assertEquals("a(2).png", FileUtils.getUniqueFile(png, 1).getName());
        assertEquals("README(1)", FileUtils.getUniqueFile(new File(dir, "README"), 1).getName());
        assertEquals("a.tar(1).gz", FileUtils.getUniqueFile(new File(dir, "a.tar.gz"), 1).getName());
        assertEquals(dir, FileUtils.getUniqueFile(png, 1).getParentFile());
    }

    @Test
    public void listingOrderFollowsTheSortSetting() throws Exception {
        App app = App.getInstance();
        File mosaic = app.getAppDir();
        long t = 1500000000000L;
        // Folders: the media folders, Temp, Alpha, zeta; files: a.txt, b.txt, C.txt (mixed case).
        String[][] made = {{"Alpha", "1"}, {"Temp", "2"}, {"zeta", "3"}, {"a.txt", "1"}, {"C.txt", "2"}, {"b.txt", "3"}};
        for (String[] m : made) {
            File f = new File(mosaic, m[0]);
            if (m[0].contains(".")) f.createNewFile();
            else f.mkdirs();
            f.setLastModified(t + Long.parseLong(m[1]) * 60000);
        }
        List<String> media = Arrays.asList("Videos", "Music", "Photos", "Documents");

        String[][] expected = {
                {"Alpha", "Temp", "zeta", "a.txt", "b.txt", "C.txt"},  // name up
                {"zeta", "Temp", "Alpha", "C.txt", "b.txt", "a.txt"},  // name down
                {"zeta", "Temp", "Alpha", "b.txt", "C.txt", "a.txt"},  // newest first
                {"Alpha", "Temp", "zeta", "a.txt", "C.txt", "b.txt"}}; // oldest first
        for (int sort = 0; sort < expected.length; sort++) {
            new SPUtils().setSort(sort);
            List<String> names = new Lister().sorted(mosaic);
            assertEquals("sort " + sort, new HashSet<>(media), new HashSet<>(names.subList(0, 4)));
            assertEquals("sort " + sort, Arrays.asList(expected[sort]), names.subList(4, names.size()));
        }
    }

    /** The phone list's filter and comparator, as LocalFragment applies them. */
    private static class Lister extends BaseLocalFragment {
        Lister() {
            mSpu = new SPUtils();
        }

        List<String> sorted(File folder) {
            List<File> files = new ArrayList<>(Arrays.asList(folder.listFiles(mLocFileFilter)));
            Collections.sort(files, mLocFileComparator);
            List<String> names = new ArrayList<>();
            for (File f : files) names.add(f.getName());
            return names;
        }
    }
}
