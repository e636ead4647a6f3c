package com.fenvitor;

import android.app.Application;
import android.app.Notification;
import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.music.service.MusicService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * The application: holds the shared music service, the SMB logon, the image loader, the Volley
 * queue and the app folders on the SD card (SD/MOSAIC and its sub-folders).
 */
public class App extends Application {

    private static App mInstance;

    /**
     * Set by PlayMusicUtils once the service is bound, cleared when the service is destroyed.
     */
    public MusicService mMusicService;
    /**
     * The music notification that MusicReceiver updates and posts again.
     */
    public Notification notification;
    /**
     * Whether the device answered over the TCP protocol (set by MainFragment).
     */
    public static boolean hasTcpInterface = false;

    private NtlmPasswordAuthentication mAuthentication;
    private RequestQueue mRequestQueue;

    private static final String APP_DIR = "MOSAIC";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // Thumbnails in the file lists are cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(config);
    }

    public static App getInstance() {
        return mInstance;
    }

    public NtlmPasswordAuthentication getAuthentication() {
        return mAuthentication;
    }

    public void setAuthentication(NtlmPasswordAuthentication authentication) {
        this.mAuthentication = authentication;
    }

    public ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * The tag lets cancelPendingRequests drop every request of one screen.
     */
    public <T> void addToRequestQueue(Request<T> request, Object tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public File getSDSpace() {
        return Environment.getExternalStorageDirectory();
    }

    public File getAppDir() {
        return getDir(getSDSpace(), APP_DIR);
    }

    public File getVideoDir() {
        return getDir(getAppDir(), "Videos");
    }

    public File getMusicDir() {
        return getDir(getAppDir(), "Music");
    }

    public File getPhotosDir() {
        return getDir(getAppDir(), "Photos");
    }

    public File getDocumentsDir() {
        return getDir(getAppDir(), "Documents");
    }

    /**
     * Downloads land here before they are copied into their type folder.
     */
    public File getTempDir() {
        return getAllTempDir();
    }

    /**
     * The whole temp folder (MOSAIC/Temp): hidden in the app folder, cleared from the settings.
     */
    public File getAllTempDir() {
        return getDir(getAppDir(), "Temp");
    }

    /**
     * The folder is created when it is asked for.
     */
    private File getDir(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
