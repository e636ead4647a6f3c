/*
 * Android Handler that runs dialog button listeners: a message whose what is a button constant and
 * whose obj is a DialogInterface.OnClickListener gets that listener called with the dialog.
 */
package com.fenvitor.handler;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 对话框Button点击事件的处理类。
 * 成员变量 mDialog 使用弱引用类型以避免内存泄露。
 */
public class ButtonHandler extends Handler {

    private WeakReference<DialogInterface> mDialog;

    public ButtonHandler(DialogInterface dialog) {
        this.mDialog = new WeakReference<>(dialog);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) msg.obj;
                // The dialog may already have been collected, in which case the listener receives
                // null; other what values are ignored.
                listener.onClick(mDialog.get(), msg.what);
                break;
        }
    }
}
