package com.fenvitor.listener;

/**
 * jumpTo carries a tab view id, a location string and whether that location is a full path.
 */
public interface onTabChangeListener {
    /**
     * 切换tab
     * @param tabId
     * @param location
     * @param isFullPath true if location is a full path, false if it is a folder name
     */
    void jumpTo(int tabId, String location, boolean isFullPath);
}
