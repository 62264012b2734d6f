/*
 * Opens the pay screen through the application context, unless the stored pay state says payment
 * is already done.
 */
package com.jalnoren.bo;

import android.content.Intent;

import com.jalnoren.app.App;
import com.jalnoren.plugin.pay.PayHelper;
import com.jalnoren.plugin.pay.activity.PayActivity;

/**
 * 支付入口
 */
public class PayBo {

    /**
     * 需要支付时打开支付界面
     * @param from 跳转来源
     */
    public static void showPayActivity(String from) {
        if (!PayHelper.isNeedPay()) {
            return;
        }
        Intent intent = new Intent(App.get(), PayActivity.class);
        intent.putExtra("FROM", from);
        // Required because the application context, not an activity, starts it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.get().startActivity(intent);
    }
}
