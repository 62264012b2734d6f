/*
 * Holds an API reply: a status string and a list of typed items, read through getters only.
 */
package com.jalnoren.bean;

import java.util.List;

/**
 * 接口返回数据
 */
public class BaseNetBean<T> {

    /**
     * 状态，"1"为成功
     */
    private String status;
    private List<T> data;

    public String getStatus() {
        return status;
    }

    public List<T> getData() {
        return data;
    }
}
