/*
 * Reads an in-memory byte array and reports the read percentage to the upload listener, measured
 * against the size of a given FTPFile rather than the array length. Both read overloads pass their
 * result through one counter that limits reports to one per 500 ms.
 */
package com.fenvitor.ftp;

import com.fenvitor.activity.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPFile;

public class ProgressByteArrayInputStream extends ByteArrayInputStream{

    private ByteArrayInputStream inputStream;
    private long progress;
    private long fileSize;
    private long timestamp = 0;
    private MainActivity.UploadToFTPListener listener;
    private boolean closed;

    public ProgressByteArrayInputStream(byte[] buf, MainActivity.UploadToFTPListener listener, FTPFile ftpFile) {
        super(buf);
        progress = 0;
        fileSize = ftpFile.getSize();
        this.listener = listener;
        closed = false;
    }

    public int read() {
        int b = super.read();
        incrementCounterAndUpdateDisplay(b == -1 ? -1 : 1);
        return b;
    }

    public int read(byte[] b, int off, int len) {
        return incrementCounterAndUpdateDisplay(super.read(b, off, len));
    }

    public void close() throws IOException {
        super.close();
        if (closed)
            throw new IOException("already closed");
        closed = true;
    }

    /**
     * A -1 at end of stream adds nothing but can still trigger a report. The timestamp starts at
     * 0, so the first call always reports; e.g. 512 of 2048 bytes gives 25, and a size of 0
     * reports 100.
     */
    private int incrementCounterAndUpdateDisplay(int bytesRead) {
        if (bytesRead > 0)
            progress += bytesRead;
        if (System.currentTimeMillis() - timestamp > 500) {
            timestamp = System.currentTimeMillis();
            int percent = fileSize > 0 ? (int) (progress * 100 / fileSize) : 100;
            listener.onUploadProgress(percent);
        }
        return bytesRead;
    }
}
