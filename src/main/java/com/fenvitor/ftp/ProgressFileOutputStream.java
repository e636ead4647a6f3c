/*
 * Writes to a local file and reports how much has been written as a percentage of a caller-given
 * size, with at most one listener call per 500 ms.
 */
package com.fenvitor.ftp;

import com.fenvitor.activity.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProgressFileOutputStream extends FileOutputStream{

    private long progress;
    private long timestamp = 0;
    private long fileSize;
    private MainActivity.UploadToFTPListener listener;

    public ProgressFileOutputStream(File file, long size, MainActivity.UploadToFTPListener listener)
            throws FileNotFoundException {
        super(file);
        progress = 0;
        fileSize = size;
        this.listener = listener;
    }

    public void write(int oneByte) throws IOException {
        super.write(oneByte);
    }

    public void write(byte[] buffer) throws IOException {
        super.write(buffer);
    }

    /**
     * Only this overload adds to progress; the single-byte and whole-array writes in this class
     * pass straight to FileOutputStream. The count is added before the time check, so e.g. 300 of
     * 1200 bytes reports 25 when the check fires.
     */
    public void write(byte[] buffer, int offset, int count) throws IOException {
        super.write(buffer, offset, count);
        progress += count;
        incrementCounterAndUpdateDisplay();
    }

    private void incrementCounterAndUpdateDisplay() {
        if (System.currentTimeMillis() - timestamp > 500) {
            timestamp = System.currentTimeMillis();
            int percent = fileSize > 0 ? (int) (progress * 100 / fileSize) : 100;
            listener.onUploadProgress(percent);
        }
    }
}
