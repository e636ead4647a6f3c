package com.afap.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * A small stand-in for NetworkUtil of the com.afap utils library (served by no registry), written
 * for this project: only the members the app calls.
 */
public class NetworkUtil {

    /**
     * 0 when not connected, 1 when connected over Wi-Fi, 2 when connected otherwise.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * The Wi-Fi gateway, dotted ("0.0.0.0" when there is none).
     */
    public static String getGateWay(Context context) {
        DhcpInfo dhcp = getDhcpInfo(context);
        return intToIp(dhcp == null ? 0 : dhcp.gateway);
    }

    /**
     * The phone's own address on the Wi-Fi, dotted ("0.0.0.0" when there is none).
     */
    public static String getMobileIp(Context context) {
        DhcpInfo dhcp = getDhcpInfo(context);
        return intToIp(dhcp == null ? 0 : dhcp.ipAddress);
    }

    private static DhcpInfo getDhcpInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getDhcpInfo();
    }

    // DhcpInfo holds addresses with the first byte lowest
    private static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
