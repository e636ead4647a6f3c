/*
 * Thin wrappers over Toast.makeText(...).show() that fix the duration to LENGTH_SHORT or
 * LENGTH_LONG.
 */
package com.fenvitor.utils;

import android.content.Context;
import android.widget.Toast;

import com.fenvitor.App;

/**
 * Toasts. The overloads without a context use the application.
 */
public class T {

    public static void showShort(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(int resId) {
        showShort(App.getInstance(), resId);
    }

    public static void showShort(String message) {
        showShort(App.getInstance(), message);
    }

    /**
     * Long toasts exist only in this resource-id form with an explicit context, and there is no
     * overload without a context.
     */
    public static void showLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
