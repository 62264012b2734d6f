package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's billing SDK (com.alipay.sdk.app.PayTask), which can't be had here.
 * No payment is made: payV2 answers unpaid, resultStatus "6001" (cancelled by the user),
 * unless a test's own call to setPaidForTest has set it to pay ("9000").
 */
public class PayTask {

    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: makes payV2 answer paid.
     */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /**
     * Ignores orderInfo here; Alipay's payV2 pays that order.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "用户中途取消");
        result.put("result", "");
        return result;
    }
}
