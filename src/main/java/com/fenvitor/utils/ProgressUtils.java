/*
 * Keeps one app-wide ProgressDialog in a static field. show first dismisses any dialog still
 * showing, then creates and shows a spinner with the given message. dismiss and getDialog act only
 * on the most recent dialog, which stays referenced, along with its Context, until replaced.
 */
package com.fenvitor.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 进度框
 */
public class ProgressUtils {

    private static ProgressDialog proDialog = null;

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    public static void show(int stringId, Context context, Boolean cancelable) {
        show(context.getResources().getString(stringId), context, cancelable);
    }


    public static ProgressDialog getDialog() {
        return proDialog;
    }

    public static void show(String message, Context context, Boolean cancelable) {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        proDialog = new ProgressDialog(context);
        proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        proDialog.setMessage(message);
        proDialog.setIndeterminate(false);
        proDialog.setCancelable(cancelable);
        proDialog.show();
    }

    public static void dismiss() {
        if (proDialog != null) {
            proDialog.dismiss();
        }
    }

}
