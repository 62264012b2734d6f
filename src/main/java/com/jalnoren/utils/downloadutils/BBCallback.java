/*
 * Funnels Retrofit's two outcomes into onSuccess or onFail.
 */
package com.jalnoren.utils.downloadutils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 网络请求回调：有返回数据时走 onSuccess，其余失败走 onFail
 */
public abstract class BBCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Any reply with a parsed body counts as success, even when the server's own status field
        // says failure, so subclasses must check that field themselves. An error code or an empty
        // body calls onFail with the HTTP reason phrase.
        if (response.body() != null) {
            onSuccess(call, response);
        } else {
            onFail(response.message());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        // Connection errors and cancelled calls land here; the message passed on may be null.
        onFail(throwable.getMessage());
    }

    protected abstract void onSuccess(Call<T> call, Response<T> response);

    protected abstract void onFail(String msg);
}
