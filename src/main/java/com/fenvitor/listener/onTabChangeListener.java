package com.fenvitor.listener;

/**
 * jumpTo carries a tab index, a location string and whether that location is on the server.
 */
public interface onTabChangeListener {
    /**
     * 切换tab
     * @param index
     * @param curLoc
     * @param isServer
     */
    void jumpTo(int index, String curLoc, boolean isServer);
}
