/*
 * Writes info-level log lines, all under the fixed tag LogUtil.
 */
package com.jalnoren.utils;

import android.util.Log;

/**
 * 日志
 */
public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void t(String msg) {
        Log.i(TAG, msg);
    }
}
