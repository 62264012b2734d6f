/*
 * Wraps a raw result map. parse must run before getResultStatus, which stays null until then or
 * when the key is absent.
 */
package com.jalnoren.plugin.pay.bean;

import java.util.Map;

/**
 * 支付宝支付结果
 */
public class PayResult {

    private final Map<String, String> rawResult;
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
