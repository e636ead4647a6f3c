/*
 * Forwards to android.util.Log at each level while the shared isDebug flag is true, returning
 * Log's result. With the flag false, nothing is logged and -1 is returned.
 */
package com.fenvitor.utils;

import android.util.Log;

public class LogUtil {
    public static boolean isDebug = true;

    public static int v(final String tag, final String msg) {
        return (isDebug) ? Log.v(tag, msg) : -1;
    }

    public static int i(final String tag, final String msg) {
        return (isDebug) ? Log.i(tag, msg) : -1;
    }

    public static int d(final String tag, final String msg) {
        return (isDebug) ? Log.d(tag, msg) : -1;
    }

    public static int w(final String tag, final String msg) {
        return (isDebug) ? Log.w(tag, msg) : -1;
    }

    public static int e(final String tag, final String msg) {
        return (isDebug) ? Log.e(tag, msg) : -1;
    }
}
