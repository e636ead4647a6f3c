/*
 * Wraps another input stream and reports upload progress as a percentage of the local file's
 * length. Reads are forwarded to the wrapped stream and counted, and at most one listener call is
 * made per 500 ms; a file of length 0 reports 100.
 */
package com.fenvitor.ftp;

import com.fenvitor.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 包装一个 InputStream，在读取时按本地文件大小回报上传进度。
 */
public class ProgressInputStream extends InputStream{

    private InputStream inputStream;
    private long progress;
    private long fileSize;
    private long timestamp = 0;
    private MainActivity.UploadToFTPListener listener;
    private File localFile;
    private boolean closed;

    public ProgressInputStream(InputStream inputStream, MainActivity.UploadToFTPListener listener, File localFile) {

        this.inputStream = inputStream;
        progress = 0;
        // The length is read once here, so if more bytes are read than this length the percentage
        // goes past 100.
        fileSize = localFile.length();
        this.listener = listener;
        this.localFile = localFile;
        closed = false;
    }

    /**
     * Both reads forward to the wrapped stream and return its result unchanged, including -1. The
     * single-byte read counts one byte toward the progress.
     */
    @Override
    public int read() throws IOException {
        int b = inputStream.read();
        incrementCounterAndUpdateDisplay(b == -1 ? -1 : 1);
        return b;
    }

    /**
     * Counted like the single-byte read: a positive count adds to progress and -1 adds nothing.
     * Example: with a 4000-byte file and 1000 bytes read so far, the next report gives 25.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return incrementCounterAndUpdateDisplay(inputStream.read(b, off, len));
    }

    public void close() throws IOException {
        super.close();
        if (closed)
            throw new IOException("already closed");
        closed = true;
    }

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
