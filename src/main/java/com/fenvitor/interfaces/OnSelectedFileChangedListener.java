package com.fenvitor.interfaces;

/**
 * 文件多选状态发生变化时回调此接口。
 */
public interface OnSelectedFileChangedListener {
    /**
     * 文件多选状态已经发生改变
     * @param refresh   true to refresh the server and local file lists as well
     */
    void OnSelectedFileChanged(boolean refresh);

    /**
     * Takes no state; the implementer decides what to reload.
     */
    void refreshAll();
}
