package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), served only as an .aar
 * for a server that can't be reached here: each event is written to the log.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    /**
     * Only logs here; Umeng's onEvent records and reports it.
     */
    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, "onEvent " + eventId + " " + map);
    }
}
