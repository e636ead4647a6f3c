/*
 * Reads and writes app settings in a private SharedPreferences file named fenvitor, opened through
 * App's instance or a given Context. Each getter supplies a fixed default when its key is absent;
 * for example, the guide counts as needed and grid layout is on. Setters write with commit, which
 * saves synchronously before returning. The stored server IP is also what FileUtils reads for FTP
 * URLs.
 */
package com.fenvitor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvitor.App;

/**
 * SharedPreference工具类
 *
 */

public class SPUtils {

    public static final String KEY_GUIDE = "guide";

    public static final String KEY_GRID = "grid";

    public static final String KEY_ANONYMOUS = "anonymous";

    public static final String KEY_HIDDEN = "hidden";

    public static final String KEY_PLAYER = "player";

    public static final String KEY_SORT = "sort";

    public static final String KEY_SERVER_IP = "server_ip";

    public static final String KEY_SERVER_USERNAME = "server_username";

    public static final String KEY_SERVER_PASSWORD = "server_password";

    private final String SP_NAME = "fenvitor";

    private SharedPreferences sp;

    /**
     * Uses the application instance, so this constructor needs no Context argument.
     */
    public SPUtils() {
        sp = App.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public SPUtils(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSP() {
        return sp;
    }

    /**
     * Stays true until setGuide stores false, and no method here sets it back.
     */
    public boolean needGuide() {
        return sp.getBoolean(KEY_GUIDE, true);
    }

    public void setGuide() {
        sp.edit().putBoolean(KEY_GUIDE, false).commit();
    }

    public boolean isGrid() {
        return sp.getBoolean(KEY_GRID, true);
    }

    public void setGrid(boolean isGrid) {
        sp.edit().putBoolean(KEY_GRID, isGrid).commit();
    }

    public String getServerIP() {
        return sp.getString(KEY_SERVER_IP, "192.168.10.1");
    }

    public void setServerIP(String ip) {
        sp.edit().putString(KEY_SERVER_IP, ip).commit();
    }

    public String getUserName() {
        return sp.getString(KEY_SERVER_USERNAME, "admin");
    }


    public String getPassWord() {
        return sp.getString(KEY_SERVER_PASSWORD, "admin");
    }

    public boolean isDefaultPlayer() {
        return sp.getBoolean(KEY_PLAYER, false);
    }

    public void setDefaultPlayer(boolean isDefaultPlayer) {
        sp.edit().putBoolean(KEY_PLAYER, isDefaultPlayer).commit();
    }

    /**
     * Sort mode stored as an int, 0 when unset; its meaning is decided by callers.
     */
    public int getSort() {
        return sp.getInt(KEY_SORT, 0);
    }

    public void setSort(int sort) {
        sp.edit().putInt(KEY_SORT, sort).commit();
    }

    /**
     * Hidden files are off by default until setShowHidden stores true.
     */
    public boolean isShowHidden() {
        return sp.getBoolean(KEY_HIDDEN, false);
    }

    public void setShowHidden(boolean isShowHidden) {
        sp.edit().putBoolean(KEY_HIDDEN, isShowHidden).commit();
    }
}
