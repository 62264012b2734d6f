/*
 * Holds the orderInfo string of one order item, with no setter.
 */
package com.jalnoren.plugin.pay.bean;

/**
 * 支付宝订单信息
 */
public class PayOrderInfo {

    private String orderInfo;

    public String getOrderInfo() {
        return orderInfo;
    }
}
