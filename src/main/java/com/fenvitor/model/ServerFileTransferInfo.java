/*
 * Plain mutable holder of two ServerFile references, with no checks on them.
 */
package com.fenvitor.model;

/**
 * 封装服务器上的原文件与服务器上的目标文件夹
 */
public class ServerFileTransferInfo {

    private ServerFile orgServerFile;
    private ServerFile tarServerFolder;

    public ServerFile getOrgServerFile() {
        return orgServerFile;
    }

    public void setOrgServerFile(ServerFile orgServerFile) {
        this.orgServerFile = orgServerFile;
    }

    public ServerFile getTarServerFolder() {
        return tarServerFolder;
    }

    public void setTarServerFolder(ServerFile tarServerFolder) {
        this.tarServerFolder = tarServerFolder;
    }

    @Override
    public String toString() {
        // Both fields must be non-null here, since getPath is called on each.
        return "ServerFileTransferInfo{" +
                "orgServerFile=" + orgServerFile.getPath() +
                ", tarServerFolder=" + tarServerFolder.getPath() +
                '}';
    }

}
