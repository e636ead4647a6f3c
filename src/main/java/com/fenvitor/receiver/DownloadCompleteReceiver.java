package com.fenvitor.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvitor.database.MyDB;
import com.fenvitor.utils.LogUtil;

/**
 * 下载完成: marks the record done. MyDB.setDownloadSuccessById copies the file from where
 * DownloadManager saved it into the record's folder before it sets status 1.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        LogUtil.i("DownloadCompleteReceiver", "下载完成:" + id);
        new MyDB(context).setDownloadSuccessById(id);
    }
}
