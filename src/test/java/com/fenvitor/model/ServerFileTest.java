/*
 * Checks ServerFile's FTP form with a shared FTPUtil. A path given with or without slashes is
 * normalised to one leading slash and no trailing one. getParentFile walks up to "/", and "/" has
 * no parent. A child built from a parent and a name joins them with one slash and keeps the parent
 * object. The FTP listing filter drops only the "." and ".." directories.
 */
package com.fenvitor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvitor.ftp.FTPUtil;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FTP side of ServerFile: paths, names, parents and joins, which the FTP jobs build on. */
@RunWith(RobolectricTestRunner.class)
public class ServerFileTest {

    private final FTPUtil util = new FTPUtil();

    @Test
    public void ftpPathsAreNormalisedAndParentsBuiltUpToTheRoot() {
        // Built from a raw path and no listing entry: the leading slash is added, the trailing one
        // removed, and the object does not report itself as a directory.
        ServerFile file = new ServerFile(null, "sda1/Documents/", null, util);
        assertEquals(ServerFile.TYPE_FTP, file.getType());
        assertEquals("/sda1/Documents", file.getPath());
        assertEquals("Documents", file.getName());
        assertFalse(file.isDirectory());
        assertSame(util, file.getFTPUtil());

        ServerFile parent = file.getParentFile();
        assertEquals("/sda1", parent.getPath());
        assertEquals("sda1", parent.getName());
        // Two steps up from "/sda1/Documents" reach "/", and asking "/" for its parent returns
        // null.
        ServerFile root = parent.getParentFile();
        assertEquals("/", root.getPath());
        assertNull(root.getParentFile());
    }

    @Test
    public void childrenJoinTheirParentsPathWithOneSlash() throws Exception {
        ServerFile root = new ServerFile(null, "/", null, util);
        // Joining "/" and "sda1" gives "/sda1", not "//sda1".
        ServerFile drive = new ServerFile(root, "sda1");
        assertEquals("/sda1", drive.getPath());
        assertSame(root, drive.getParentFile());

        ServerFile child = new ServerFile(drive, "new folder");
        assertEquals("/sda1/new folder", child.getPath());
        assertEquals("new folder", child.getName());
        assertEquals(ServerFile.TYPE_FTP, child.getType());
        assertSame(drive, child.getParentFile());
        // the upload walk names folders with a trailing "/": the path drops it
        assertEquals("/sda1/Music", new ServerFile(drive, "Music/").getPath());
    }

    @Test
    public void listingsHideOnlyTheDotFolders() {
        // "." and ".." would make a folder delete recurse into itself or its parent
        assertFalse(ServerFile.mFTPFileFilter.accept(entry(".", FTPFile.DIRECTORY_TYPE)));
        assertFalse(ServerFile.mFTPFileFilter.accept(entry("..", FTPFile.DIRECTORY_TYPE)));
        assertTrue(ServerFile.mFTPFileFilter.accept(entry(".hidden", FTPFile.DIRECTORY_TYPE)));
        // Only directories named "." or ".." are rejected; a plain file named ".." still passes,
        // as does a dot-prefixed folder.
        assertTrue(ServerFile.mFTPFileFilter.accept(entry("..", FTPFile.FILE_TYPE)));
    }

    private static FTPFile entry(String name, int type) {
        FTPFile f = new FTPFile();
        f.setName(name);
        f.setType(type);
        return f;
    }
}
