/*
 * Plain mutable holder for one server-to-phone transfer; nothing is checked when the fields are
 * set.
 */
package com.fenvitor.model;

import java.io.File;

/**
 * 这个类用来封装从服务器到手机之间文件传送时所需要的信息：
 * 要保存到的手机上文件夹信息（File tarFolder）、
 * 服务器上的文件信息（ServerFile orgServerFile）；
 */
public class ServerFile2FileTransferInfo {

    private ServerFile orgServerFile;
    private File tarFolder;

    public ServerFile getOrgServerFile() {
        return orgServerFile;
    }

    public void setOrgServerFile(ServerFile orgServerFile) {
        this.orgServerFile = orgServerFile;
    }

    public File getTarFolder() {
        return tarFolder;
    }

    public void setTarFolder(File tarFolder) {
        this.tarFolder = tarFolder;
    }

    @Override
    public String toString() {
        // Calls getPath on both fields, so both must be set before the info is logged or printed,
        // or NullPointerException results.
        return "ServerFile2FileTransferInfo{" +
                "orgServerFile=" + orgServerFile.getPath() +
                ", tarFolder=" + tarFolder.getPath() +
                '}';
    }
}
