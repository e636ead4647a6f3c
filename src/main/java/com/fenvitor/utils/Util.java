package com.fenvitor.utils;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.fenvitor.App;
import com.fenvitor.database.MyDB;
import com.fenvitor.model.ServerFile;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers: app version, service state, time format, Wi-Fi settings, dp units and downloads
 * of server files.
 */
public class Util {

    private static final String TAG = "Util";

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param className the service's full class name
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Milliseconds as mm:ss, e.g. 83000 gives "01:23".
     */
    public static String formatAudioTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void gotoWifiSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Hands the file's HTTP URL to the DownloadManager, which saves it in the temp folder. The
     * record keeps the target in the type folder (Videos, Music, Photos or Documents); when the
     * download completes MyDB.setDownloadSuccessById copies the file there.
     */
    public static void downloadServerFile(ServerFile serverFile) {
        App app = App.getInstance();
        String url = FileUtils.getHttpUrlByServerFile(serverFile);
        String fileName = serverFile.getName();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(new File(app.getTempDir(), fileName)));
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = downloadManager.enqueue(request);
        LogUtil.i(TAG, "开始下载：" + url);

        File target = new File(getTypeDir(fileName), fileName);
        new MyDB(app).insertDownload(id, url, fileName, target.getAbsolutePath());
    }

    /**
     * The app folder for the file's type, by its MIME type.
     */
    private static File getTypeDir(String fileName) {
        String mimeType = FileUtils.getMIMEType(fileName);
        if (mimeType.startsWith("video")) {
            return App.getInstance().getVideoDir();
        } else if (mimeType.startsWith("audio")) {
            return App.getInstance().getMusicDir();
        } else if (mimeType.startsWith("image")) {
            return App.getInstance().getPhotosDir();
        }
        return App.getInstance().getDocumentsDir();
    }
}
