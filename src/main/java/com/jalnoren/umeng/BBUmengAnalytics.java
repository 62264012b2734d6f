/*
 * Eager singleton that sends one analytics event carrying a single key/value pair, using the
 * application as context.
 */
package com.jalnoren.umeng;

import com.jalnoren.app.App;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟统计
 */
public class BBUmengAnalytics {

    private static final BBUmengAnalytics INSTANCE = new BBUmengAnalytics();

    public static BBUmengAnalytics get() {
        return INSTANCE;
    }

    /**
     * 发送一个事件，参数为 {key: value}
     */
    public void sendEventWithMap(String eventId, String key, String value) {
        // A new map on each call, so events never share parameters.
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        MobclickAgent.onEvent(App.get(), eventId, map);
    }
}
