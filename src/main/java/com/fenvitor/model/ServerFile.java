/*
 * Gives SMB and FTP server entries one file API. The type field, fixed when the object is built,
 * routes each method either to the jcifs SmbFile or to FTP commands on the client of the shared
 * FTPUtil. FTP entries are described by a normalized path string plus an optional listing entry
 * and a parent chain; listing a folder builds children that share this FTPUtil and point back to
 * this object.
 */
package com.fenvitor.model;

import android.text.TextUtils;

import com.fenvitor.App;
import com.fenvitor.ftp.FTPUtil;
import com.fenvitor.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

/**
 * 服务器端的文件，既可以代表 SMB中的 SmbFile，又可以代表 FTP 中的 FTPFile。
 * 将 SmbFile、FTPFile 封装起来，为上层提供统一的接口，如 length()、getName()等。
 */
public class ServerFile {

    private ServerFile mParentFile;
    private SmbFile mSmbFile;
    private FTPFile mFtpFile;
    private FTPUtil mFtpUtil;
    private long lastModify;
    private String name;
    private long size;
    /**
     * Stays 0 if the parent passed to the (parent, name) constructor has neither type; the
     * type-switching methods then return null or false or do nothing.
     */
    private int type = 0;
    private boolean isDir = false;
    private final String TAG = "ServerFile";
    private String path;

    public static final int TYPE_SMB = 1;
    public static final int TYPE_FTP = 2;

    public ServerFile(SmbFile smbFile) {
        initSmbFile(smbFile);
    }

    /**
     * @param smbPath smb路径
     * @param auth 连接smb使用的NtlmPasswordAuthentication
     * @throws MalformedURLException
     */
    public ServerFile(String smbPath, NtlmPasswordAuthentication auth) throws MalformedURLException{
        this(new SmbFile(smbPath, auth));
    }


    private void initSmbFile(SmbFile smbFile) {
        type = TYPE_SMB;
        this.mSmbFile = smbFile;
        this.lastModify = smbFile.getLastModified();
        this.path = smbFile.getPath();
        // jcifs gives folder names with a trailing slash, e.g. "docs/" becomes "docs".
        this.name = smbFile.getName().replace("/", "");
        // If the SMB query fails, isDir stays false and size 0 while path, name and time are
        // already set.
        try {
            this.isDir = smbFile.isDirectory();
            this.size = smbFile.length();
        } catch (SmbException e) {
            LogUtil.e(TAG, "initSmbFile(SmbFile smbFile)");
        }
    }

    /**
     * 用父文件夹下的子文件或文件夹初始化
     * @param parent
     * @param name
     */
    public ServerFile(ServerFile parent, String name) throws MalformedURLException, UnknownHostException {

        int type = parent.getType();
        if (type == TYPE_FTP) {
            String parentPath = parent.getPath();
            // Joins without doubling the root slash: parent "/" and "b" give "/b", parent "/a"
            // gives "/a/b". The new entry has no listing entry, so it reads as a file of size 0.
            if (!TextUtils.equals("/", parentPath))
                parentPath += "/";
            String path = parentPath + name;
            initFTPFile(null, path, parent, parent.getFTPUtil());
        } else if (type == TYPE_SMB) {
            initSmbFile(new SmbFile(parent.getSmbFile(), name));
        }
    }

    public SmbFile getSmbFile() {
        return mSmbFile;
    }

    public FTPFile getFTPFile() {
        return mFtpFile;
    }

    public FTPUtil getFTPUtil() {
        return mFtpUtil;
    }


    public ServerFile(FTPFile ftpFile, String path, ServerFile parent, FTPUtil ftpUtil) {
        initFTPFile(ftpFile, path, parent, ftpUtil);
    }

    /**
     * 记录信息都放在了一个路径字符串上。未给出父文件时会根据路径自己生成父文件。
     * @param ftpFile
     * @param path
     * @param parent
     */
    private void initFTPFile(FTPFile ftpFile, String path, ServerFile parent, FTPUtil ftpUtil){

        type = TYPE_FTP;

        // Normalization example: "a/b/" becomes "/a/b", and "" becomes "/".
        if (!path.startsWith("/"))
            path = "/" + path;
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);     //去掉 path 末尾的"/"

        this.mFtpFile = ftpFile;
        this.mFtpUtil = ftpUtil;
        this.path = path;
        LogUtil.v(TAG, path);
        if (parent != null || TextUtils.equals("/", path) || TextUtils.isEmpty(path)) {
            this.mParentFile = parent;      //根目录不再生成父文件，避免无限递归
        } else {
            // Parent derivation recurses up to the root: "/a/b" builds "/a", whose cut is "",
            // which normalizes to "/", where the recursion stops. The derived parents share this
            // FTPUtil and have no listing entry.
            String parentPath = path.substring(0, path.lastIndexOf("/"));
            this.mParentFile = new ServerFile(null, parentPath, null, ftpUtil);
        }
        if (ftpFile != null) {
            this.lastModify = ftpFile.getTimestamp().getTimeInMillis();
            this.isDir = ftpFile.isDirectory();
            this.size = ftpFile.getSize();
            this.name = ftpFile.getName();
        } else {
            this.lastModify = 0;
            this.isDir = false;
            this.size = 0;
            // Without a listing entry the name is the last path segment: "/a/b" gives "b", and "/"
            // gives "".
            this.name = path.substring(path.lastIndexOf("/") + 1);
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Hides SMB entries the server marks hidden.
     */
    public SmbFileFilter mSmbFileFilter = new SmbFileFilter() {
        @Override
        public boolean accept(SmbFile file) throws SmbException {
            return !file.isHidden();
        }
    };

    /**
     * Drops only the "." and ".." folder entries; hidden FTP files stay, since FTPUtil turns on
     * listing of hidden files.
     */
    public static FTPFileFilter mFTPFileFilter = new FTPFileFilter() {
        @Override
        public boolean accept(FTPFile file) {
            if (file.isDirectory() && (TextUtils.equals(file.getName(), ".") || TextUtils.equals(file.getName(), "..")))
                return false;

            return true;
        }
    };

    public List<ServerFile> listServerFiles() {
        switch (type) {
            case TYPE_SMB:
                return listSmbFiles();
            case TYPE_FTP:
                return listFTPFiles();
        }
        return null;

    }

    private List<ServerFile> listSmbFiles() {
        List<ServerFile> files = new ArrayList<>();

        SmbFile[] children = null;
        try {
            children = mSmbFile.listFiles(mSmbFileFilter);
        } catch (SmbException e) {
            e.printStackTrace();
            return files;
        }
        if (children != null && children.length >= 1) {
            for (SmbFile file : children) {
                files.add(new ServerFile(file));
            }
        }
        return files;
    }

    private List<ServerFile> listFTPFiles() {

        List<ServerFile> files = new ArrayList<>();
        FTPFile [] children = null;
        try {
            children = mFtpUtil.getFtpClient().listFiles(getPath(), mFTPFileFilter);
            LogUtil.d(TAG, "遍历文件夹：" + getPath());
        } catch (SocketException e) {
            e.printStackTrace();
            try {
                mFtpUtil.openConnect();      //连接断开时尝试重新连接
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return files;
        } catch (IOException e) {
            e.printStackTrace();
            return files;
        }
        if (children != null && children.length >= 1) {
            for (FTPFile file : children) {
                // Same join as the (parent, name) constructor; each child gets this object as
                // parent, so its getParentFile returns this instance.
                String childPath = getPath();
                if (!TextUtils.equals("/", childPath))
                    childPath += "/";
                childPath += file.getName();
                files.add(new ServerFile(file, childPath, this, mFtpUtil));
            }
        }
        return files;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return isDir;
    }

    public boolean isFile() {
        return !isDir;
    }

    public String getName() {
        return name;
    }

    public long lastModified() {
        return lastModify;
    }

    public String getPath() {
        return path;
    }

    /**
     * For FTP, a path exists when listing it returns at least one entry or, for an empty folder,
     * when it can be made the working directory (which is then put back to "/"); any IOException
     * gives false.
     */
    public boolean exists() {
        if (type == TYPE_SMB) {
            try {
                return mSmbFile.exists();
            } catch (SmbException e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_FTP){
            try {
                // && binds tighter than ||, so the working-directory test runs only when the
                // listing is empty.
                return mFtpUtil.getFtpClient().listFiles(getPath()).length > 0
                        || mFtpUtil.getFtpClient().changeWorkingDirectory(getPath())
                        && mFtpUtil.getFtpClient().changeWorkingDirectory("/");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public void mkdirs() throws IOException {
        if (type == TYPE_SMB) {
            mSmbFile.mkdirs();
        } else if (type == TYPE_FTP) {
            // Missing ancestors are created top-down by recursion: for "/a/b/c" with only "/a"
            // present, "/a/b" is made first and then "/a/b/c".
            if (!getParentFile().exists()) {
                LogUtil.w(TAG, "父文件夹不存在，先创建：" + getParentFile().getPath());
                getParentFile().mkdirs();
            }
            mFtpUtil.getFtpClient().makeDirectory(getPath());
        }
    }

    public ServerFile getParentFile() {
        if (type == TYPE_SMB) {
            try {
                // Builds a fresh ServerFile on each call from the parent URL and App's
                // authentication; a malformed URL gives null.
                return new ServerFile(new SmbFile(mSmbFile.getParent(), App.getInstance().getAuthentication()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_FTP) {
            // Returns the stored parent, which is null for "/" when it was built without one.
            return mParentFile;
        }

        return null;
    }

    public long length() {
        return size;
    }

    /**
     * Equal by type and path, so a file from a reloaded listing matches the one that was selected.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ServerFile && type == ((ServerFile) o).type
                && TextUtils.equals(path, ((ServerFile) o).path);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects hash alike, as hashed
        // collections require.
        return 31 * type + (path == null ? 0 : path.hashCode());
    }

    public void delete() throws IOException {
        if (type == TYPE_SMB) {
            mSmbFile.delete();
        } else if (type == TYPE_FTP){
            // Reads the listing entry, so FTP deletes need an instance built with a non-null
            // FTPFile, such as one from listFTPFiles; path-only instances have it null.
            if (mFtpFile.isDirectory()) {
                deleteFTPDir(this);
            } else {
                mFtpUtil.getFtpClient().deleteFile(getPath());
            }
        }
    }

    /**
     * Depth-first: files and subfolders go before the folder itself because an FTP server removes
     * only empty directories. A failed listing gives an empty list, so the removal is still tried.
     */
    private void deleteFTPDir(ServerFile folder) throws IOException {
        List<ServerFile> serverFiles = folder.listServerFiles();
        ServerFile child = null;
        for (int i = 0; i < serverFiles.size(); i++) {
            child = serverFiles.get(i);
            if (child.isDirectory()) {
                deleteFTPDir(child);
            } else if (child.isFile()) {
                LogUtil.d(TAG, "删除文件：" + child.getPath());
                child.getFTPUtil().getFtpClient().deleteFile(child.getPath());
            }
        }
        LogUtil.d(TAG, "子文件已删除，删除文件夹：" + folder.getPath());
        folder.getFTPUtil().getFtpClient().removeDirectory(folder.getPath());
    }

    public void renameTo(ServerFile target) throws IOException {
        if (type == TYPE_SMB) {
            mSmbFile.renameTo(target.getSmbFile());
        } else if (type == TYPE_FTP) {
            // Sends the two normalized paths as they are; the target object is used only for its
            // path.
            mFtpUtil.getFtpClient().rename(getPath(), target.getPath());
        }
    }

}
