/*
 * Carries one transfer update: a percentage together with the source and target paths of the file
 * being copied. The setters can change all three after construction, and toString prints them.
 */
package com.fenvitor.event;

/**
 * Progress of a transfer: the percent done and the file being copied.
 */
public class ProgressEvent {

    /**
     * Percent, 0 to 100.
     */
    private int progress;
    /**
     * Path of the file being copied; targetPath is where it is copied to.
     */
    private String orgPath;
    private String targetPath;

    public ProgressEvent(int progress, String orgPath, String targetPath) {
        this.progress = progress;
        this.orgPath = orgPath;
        this.targetPath = targetPath;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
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
        return "ProgressEvent{progress=" + progress + ", orgPath='" + orgPath + "', targetPath='" + targetPath + "'}";
    }
}
