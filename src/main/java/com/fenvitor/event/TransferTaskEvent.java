/*
 * A plain mutable carrier for a paste or transfer request. It holds an action string, local and
 * server source lists, local and server target folders, and a cut flag, all filled through setters
 * after the no-argument constructor. Nothing here checks that the fields set match the chosen
 * action, so any field not set stays null.
 */
package com.fenvitor.event;

import com.fenvitor.model.ServerFile;

import java.io.File;
import java.util.List;

public class TransferTaskEvent {

    /**
     * Action keys that whoever receives the event compares as strings; the class never reads them
     * itself, and setAction accepts any string, not only these five.
     */
    public static final String ACTION_PASTEFILE2FILE = "action_pastefile2file";
    public static final String ACTION_PASTEFILE2SERVERFILE = "action_pastefile2serverfile";
    public static final String ACTION_PASTESERVERFILE2FILE = "action_pasteserverfile2file";
    public static final String ACTION_PASTEFTPFILES2FTPFILES = "action_pasteftpfiles2ftpfiles";
    public static final String ACTION_PASTESMBFILE2SMBFILE = "action_pastesmbfile2smbfile";

    private List<File> fileList;
    private String action;
    private File targetFolder;
    private List<ServerFile> serverFileList;
    private ServerFile targetServerFolder;
    /**
     * Stays false unless setCut(true) is called, so a newly built event never carries the cut
     * flag.
     */
    private boolean cut = false;

    public TransferTaskEvent() {
    }

    public List<File> getFileList() {
        return fileList;
    }

    public void setFileList(List<File> fileList) {
        this.fileList = fileList;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public File getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(File targetFolder) {
        this.targetFolder = targetFolder;
    }

    public List<ServerFile> getServerFileList() {
        return serverFileList;
    }

    public void setServerFileList(List<ServerFile> serverFileList) {
        this.serverFileList = serverFileList;
    }

    public ServerFile getTargetServerFolder() {
        return targetServerFolder;
    }

    public void setTargetServerFolder(ServerFile targetServerFolder) {
        this.targetServerFolder = targetServerFolder;
    }

    public boolean isCut() {
        return cut;
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }
}
