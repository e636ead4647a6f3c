package com.fenvitor.model;

import android.database.Cursor;

import com.fenvitor.database.MyDB.DownloadTable;

/**
 * One row of the download table (the DownloadManager id, the file name and where the finished
 * file is copied to).
 */
public class DownloadItem {

    private long downloadId;
    private String fileName;
    private String filePath;

    public static DownloadItem parseFromCursor(Cursor cursor) {
        DownloadItem item = new DownloadItem();
        // The id column is TEXT holding the DownloadManager id; SQLite converts it back.
        item.downloadId = cursor.getLong(cursor.getColumnIndex(DownloadTable.DOWNLOAD_ID));
        item.fileName = cursor.getString(cursor.getColumnIndex(DownloadTable.FILE_NAME));
        item.filePath = cursor.getString(cursor.getColumnIndex(DownloadTable.FILE_PATH));
        return item;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
