/*
 * Integer division drops the milliseconds, e.g. 1234567890999 becomes "1234567890".
 */
package com.jalnoren.utils;

/**
 * 网络相关
 */
public class NetUtil {

    /**
     * 当前时间（秒，十位数）
     */
    public static String getTenDigitsTime() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
