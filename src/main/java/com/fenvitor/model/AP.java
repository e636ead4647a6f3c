/*
 * Holds one wireless access point's fields as plain strings with getters and setters, filled by
 * parseFromElement from the text of a selectedSSIDChange(...) call.
 */
package com.fenvitor.model;

import java.util.Locale;

public class AP {

    String  ssid;
    String  channel;
    String  mac;
    String  security_mode;
    String  encry;
    String  rssi;
    String  wmode;
    String  extch;
    String  networktype;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSecurity_mode() {
        return security_mode;
    }

    public void setSecurity_mode(String security_mode) {
        this.security_mode = security_mode;
    }

    public String getEncry() {
        return encry;
    }

    public void setEncry(String encry) {
        this.encry = encry;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getWmode() {
        return wmode;
    }

    public void setWmode(String wmode) {
        this.wmode = wmode;
    }

    public String getExtch() {
        return extch;
    }

    public void setExtch(String extch) {
        this.extch = extch;
    }

    public String getNetworktype() {
        return networktype;
    }

    public void setNetworktype(String networktype) {
        this.networktype = networktype;
    }

    /**
     * Strips the "selectedSSIDChange(" prefix, every ")" and every single quote, then splits on
     * commas; the SSID comes from the parameter and fields[0] is skipped. E.g.
     * "selectedSSIDChange('x','6','m','wpa','aes','70','n','0','g')" gives channel "6", security
     * "WPA" and encryption "AES".
     */
    public static AP parseFromElement(String ssid, String str) {
        String[] fields = str.replace("selectedSSIDChange(", "").replace(")", "").replace("\'", "").split(",");
        AP ap = new AP();
        ap.setSsid(ssid);
        // With fewer than nine fields the index error is caught and logged, so the fields set
        // before it keep their values and the rest stay null.
        try {
            ap.setChannel(fields[1]);
            ap.setMac(fields[2]);
            ap.setSecurity_mode(fields[3].toUpperCase(Locale.getDefault()));
            ap.setEncry(fields[4].toUpperCase(Locale.getDefault()));
            ap.setRssi(fields[5]);
            ap.setWmode(fields[6]);
            ap.setExtch(fields[7]);
            ap.setNetworktype(fields[8]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ap;
    }
}
