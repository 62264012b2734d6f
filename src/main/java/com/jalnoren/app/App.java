/*
 * Application subclass that publishes itself through the static get() once onCreate runs, caches
 * the package name, and tracks the foreground activity through lifecycle callbacks. A resumed
 * activity becomes currentAct. A destroyed activity clears it only if it is still the recorded
 * one. get() and getCurrentAct() both give null until those points are reached.
 */
package com.jalnoren.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 应用入口
 */
public class App extends Application {

    private static App instance;
    /**
     * 应用包名
     */
    public String packName;
    /**
     * 当前在前台的界面
     */
    private Activity currentAct;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so any helper that calls App.get() works from this point on.
        instance = this;
        packName = getPackageName();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentAct = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Without this check, destroying an older screen would wipe a newer screen that
                // has already resumed.
                if (currentAct == activity) {
                    currentAct = null;
                }
            }
        });
    }

    public Activity getCurrentAct() {
        return currentAct;
    }
}
