package com.fenvitor.interfaces;

/**
 * 文件多选状态发生变化时回调此接口。
 */
public interface OnSelectedFileChangedListener {
    /**
     * 文件多选状态已经发生改变
     * @param isMultiSelectMode   true表示文件处于被多选状态，false表示单选模式
     */
    void OnSelectedFileChanged(boolean isMultiSelectMode);

    /**
     * Takes no state; the implementer decides what to reload.
     */
    void refreshAll();
}
