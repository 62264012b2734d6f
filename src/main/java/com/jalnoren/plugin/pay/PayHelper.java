/*
 * Keeps one boolean in the private "pay" preferences file. Until clearPayState writes false,
 * isNeedPay returns the default true, so a fresh install needs payment.
 */
package com.jalnoren.plugin.pay;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnoren.app.App;

/**
 * 支付状态：未支付成功前一直需要支付
 */
public class PayHelper {

    private static final String SP_NAME = "pay";
    private static final String KEY_NEED_PAY = "need_pay";

    public static boolean isNeedPay() {
        return getSp().getBoolean(KEY_NEED_PAY, true);
    }

    /**
     * 支付成功后清空支付状态
     */
    public static void clearPayState() {
        // apply writes to disk later, but the next isNeedPay already reads false.
        getSp().edit().putBoolean(KEY_NEED_PAY, false).apply();
    }

    private static SharedPreferences getSp() {
        return App.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
