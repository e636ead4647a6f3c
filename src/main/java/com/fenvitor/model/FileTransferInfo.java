/*
 * Plain mutable pair of a local source file and a local target folder, both java.io.File, with no
 * checks and no toString.
 */
package com.fenvitor.model;

import java.io.File;

public class FileTransferInfo {
    private File orgFile;
    private File tarFolder;

    public File getOrgFile() {
        return orgFile;
    }

    public void setOrgFile(File orgFile) {
        this.orgFile = orgFile;
    }

    public File getTarFolder() {
        return tarFolder;
    }

    public void setTarFolder(File tarFolder) {
        this.tarFolder = tarFolder;
    }
}
