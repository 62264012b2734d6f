/*
 * Builds the order URL by appending pay/aliOrderInfo to the manifest meta-data PAY_SERVER. That
 * value therefore needs a trailing slash: "X/" yields "X/pay/aliOrderInfo".
 */
package com.jalnoren.utils;

import android.content.pm.PackageManager;

import com.jalnoren.app.App;

/**
 * 接口地址
 */
public class UrlUtil {

    /**
     * 支付宝订单地址，服务器地址取自清单的 PAY_SERVER
     */
    public static String getAliOrderInfo() {
        try {
            return App.get().getPackageManager()
                    .getApplicationInfo(App.get().getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("PAY_SERVER") + "pay/aliOrderInfo";
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
