package com.fenvitor.event;

/**
 * Progress of a transfer: the percent done and the file being copied.
 */
public class ProgressEvent {

    /**
     * Percent, 0 to 100.
     */
    private int process;
    private String orgPath;
    private String targetPath;

    public ProgressEvent(int process, String orgPath, String targetPath) {
        this.process = process;
        this.orgPath = orgPath;
        this.targetPath = targetPath;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public String getOrgPath() {
        return orgPath;
    }

    public void setOrgPath(String orgPath) {
        this.orgPath = orgPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    @Override
    public String toString() {
        return "ProgressEvent{process=" + process + ", orgPath='" + orgPath + "', targetPath='" + targetPath + "'}";
    }
}
