/*
 * Plain mutable holder with no checks; its toString prints the two paths for logging.
 */
package com.fenvitor.model;

import java.io.File;

/**
 * 这个类用来封装从手机到服务器之间文件传送时所需要的信息：
 * 原手机上文件信息（File orgFile）；
 * 目标服务器上文件夹信息（ServerFile tarServerFolder）
 */
public class File2ServerTransferInfo {
    private File orgFile;
    private ServerFile tarServerFolder;

    public File getOrgFile() {
        return orgFile;
    }

    public void setOrgFile(File orgFile) {
        this.orgFile = orgFile;
    }

    public ServerFile getTarServerFolder() {
        return tarServerFolder;
    }

    public void setTarServerFolder(ServerFile tarServerFolder) {
        this.tarServerFolder = tarServerFolder;
    }

    @Override
    public String toString() {
        // Both fields must be set first, since a null one makes getPath throw
        // NullPointerException.
        return "File2ServerTransferInfo{" +
                "orgFile=" + orgFile.getPath() +
                ", tarServerFolder=" + tarServerFolder.getPath() +
                '}';
    }
}
