package com.fenvitor.interfaces;

/**
 * 工作模式，用来指示选取、复制、剪切指向哪里，即 手机本地、终端服务器 或 不是选取模式。
 */
public interface ActionMode {
    /**
     * 0x03 equals 0x01|0x02, so these codes cannot be combined as bit flags.
     */
    int NORMAL = 0x00;//非选取模式
    int SERVER_SELECT = 0x01;//定位到终端服务器
    int LOC_SELECT = 0x02;//定位到本地--选择文件上传
    int SERVER_COPY = 0x03;//复制到终端服务器
    int LOC_COPY = 0x04;//复制到本地--选择文件下载
    int SERVER_CUT = 0x05;//剪切到终端服务器
    int LOC_CUT = 0x06;//剪切到本地
}
