/*
 * Static helpers that reach Android services through App.get(): device ID lookup, posting work to
 * the main thread, and string resources by ID or by name.
 */
package com.jalnoren.utils;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.jalnoren.app.App;

/**
 * 界面相关
 */
public class UIUtil {

    public static String getAndroidID() {
        return Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void runOnUiThread(Runnable runnable) {
        // Posts even when called on the main thread, so the runnable always runs later, never
        // inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static String getString(int resId) {
        return App.get().getString(resId);
    }

    /**
     * 按名称取字符串资源
     */
    public static String getString(String name) {
        // getIdentifier gives 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return getString(App.get().getResources().getIdentifier(name, "string",
                App.get().getPackageName()));
    }
}
