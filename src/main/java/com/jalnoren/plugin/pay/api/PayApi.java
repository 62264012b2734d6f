/*
 * Builds one Retrofit service lazily and hands out unstarted calls that fetch an order from a
 * given full URL with four query values. Gson turns the JSON reply into a
 * BaseNetBean<PayOrderInfo>. Enqueue callbacks run through UIUtil.runOnUiThread, so callers
 * receive results on the main thread. The caller decides whether to enqueue, execute or cancel
 * each call.
 */
package com.jalnoren.plugin.pay.api;

import com.jalnoren.bean.BaseNetBean;
import com.jalnoren.plugin.pay.bean.PayOrderInfo;
import com.jalnoren.utils.UIUtil;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * 支付接口
 */
public class PayApi {

    private static PayApi instance;
    private final PayService service;

    private PayApi() {
        service = new Retrofit.Builder()
                // 每个请求都带完整地址 (@Url)，此处地址不会被请求
                .baseUrl("http://localhost/")
                .addConverterFactory(GsonConverterFactory.create())
                // 回调在主线程
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable runnable) {
                        UIUtil.runOnUiThread(runnable);
                    }
                })
                .build()
                .create(PayService.class);
    }

    /**
     * synchronized keeps two threads from each building a service on first use.
     */
    public static synchronized PayApi getInstance() {
        if (instance == null) {
            instance = new PayApi();
        }
        return instance;
    }

    /**
     * 拉取支付宝订单
     */
    public Call<BaseNetBean<PayOrderInfo>> fetchOrderInfo(String url, String androidId, String type,
                                                          String packName, String time) {
        return service.fetchOrderInfo(url, androidId, type, packName, time);
    }

    /**
     * Retrofit sends each non-null argument as a query parameter and leaves out a null one. For
     * example, androidId "a", type "b", packName "c" and time "d" give
     * ?androidId=a&type=b&packName=c&time=d on the given URL.
     */
    interface PayService {
        @GET
        Call<BaseNetBean<PayOrderInfo>> fetchOrderInfo(@Url String url,
                                                       @Query("androidId") String androidId,
                                                       @Query("type") String type,
                                                       @Query("packName") String packName,
                                                       @Query("time") String time);
    }
}
