/*
 * Shows a purchase screen whose buy button becomes clickable only while the protocol box is
 * ticked. Tapping it asks the server for order info through PayApi and hands the returned order
 * string to the Alipay PayTask on a worker thread. The SDK's result map comes back through the
 * handler on the main thread, which picks either the success path or a failure toast. The success
 * path clears pay state, asks PayBo to show the next screen for the recorded source, and finishes.
 * A back press cancels an in-flight order request while the loading dialog is up, and otherwise
 * asks the user to confirm leaving. Each user step is reported as an analytics event tagged with
 * the FROM source.
 */
package com.jalnoren.plugin.pay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.jalnoren.app.App;
import com.jalnoren.bean.BaseNetBean;
import com.jalnoren.bo.PayBo;
import com.jalnoren.plugin.pay.PayHelper;
import com.jalnoren.plugin.pay.R;
import com.jalnoren.plugin.pay.api.PayApi;
import com.jalnoren.plugin.pay.bean.PayOrderInfo;
import com.jalnoren.plugin.pay.bean.PayResult;
import com.jalnoren.umeng.BBUmengAnalytics;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.NetUtil;
import com.jalnoren.utils.ToastUtil;
import com.jalnoren.utils.UIUtil;
import com.jalnoren.utils.UrlUtil;
import com.jalnoren.utils.downloadutils.BBCallback;
import com.jalnoren.widget.LoadingDialog;
import com.jalnoren.widgets.BBParentActivity;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 支付界面
 */
public class PayActivity extends BBParentActivity implements View.OnClickListener {

    /**
     * 同意协议勾选框
     */
    private CheckBox protocolCheckBox;
    /**
     * 同意协议文字
     */
    private TextView agreeProtocolText;
    /**
     * 服务协议
     */
    private TextView protocolText;
    /**
     * 购买按钮
     */
    private TextView purchaseView;
    /**
     * 进度条
     */
    private LoadingDialog loadingDialog;
    /**
     * 网络请求
     */
    private Call<BaseNetBean<PayOrderInfo>> orderCall;
    /**
     * 跳转来源
     */
    private String fromSource;

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so it binds to the main looper. startPay's worker thread posts its result here so
     * the toasts, navigation and finish run on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("Test", "handleMessage");
            // Only what == 1 is handled, the code startPay sends; any other message is ignored.
            switch (msg.what) {
                case 1: {
                    // msg.obj is the Map returned by payV2, cast without a check.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parse();
                    String resultStatus = payResult.getResultStatus();
                    // resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 支付成功
                        onPaySuccess();
                    } else {
                        // 支付失败
                        onPayFailed();
                    }
                    break;
                }
            }

        }

    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.act_pay;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_pay;
    }

    @Override
    protected void initData() {
        // 获取跳转来源
        fromSource = getIntent().getStringExtra("FROM");
        // Runs after fromSource is read, because every event is tagged with it; reading FROM later
        // would send this exposure event with a null source.
        trackEvent("页面曝光");
        protocolCheckBox = (CheckBox) findView(R.id.cb_protocol);
        agreeProtocolText = (TextView) findView(R.id.tv_agree_protocol);
        protocolText = (TextView) findView(R.id.tv_protocol);
        purchaseView = (TextView) findView(R.id.tv_purchase);
    }

    @Override
    protected void initListener() {
        purchaseView.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        // The buy button's clickability tracks the checkbox, and both ticking and unticking send
        // the same event.
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                trackEvent("同意勾选");
                setPurchaseEnabled(isChecked);
            }
        });
    }

    @Override
    protected void initView() {
        initNormalView(protocolCheckBox, 70.0F, 70.0F, 0.0F, 0.0F, 30.0F);
        initNormalView(purchaseView, 970.0F, 130.0F, 0.0F, 140.0F);

        initTextSize(agreeProtocolText, 16);
        initTextSize(protocolText, 16);
        initTextSize(purchaseView, 20);
    }

    /**
     * 切换购买按钮颜色和是否可以点击
     * @param enabled true-可以；false-不可以
     */
    private void setPurchaseEnabled(boolean enabled){
        LogUtil.t("enabled:"+enabled);
        // Clickability and background change together, so the gray look matches a button that
        // ignores taps.
        purchaseView.setClickable(enabled);
        purchaseView.setBackgroundResource(enabled ? R.drawable.selector_button_orange
                : R.drawable.shape_button_gray);
    }

    @Override
    public void onBackPressed() {
        doback();
    }

    @Override
    public void onClick(View view) {
        // Compares view identity against the fields looked up in initData; any other view that is
        // clicked does nothing.
        if (view == purchaseView) {
            trackEvent("我要购买点击");
            // 拉取订单
            requestOrder();
        }else if(view == protocolText){
            trackEvent("服务协议点击");
            // 打开应用服务协议界面
            startActivity(ProtocolActivity.class);
        }
    }

    /**
     * 支付成功
     */
    private void onPaySuccess(){
        trackEvent("支付成功弹窗曝光");
        Toast.makeText(this,"支付成功",Toast.LENGTH_SHORT).show();
        // 清空支付状态
        PayHelper.clearPayState();
        // Runs after the pay state is cleared and before finish, passing along the source this
        // screen was opened from.
        PayBo.showPayActivity(fromSource);
        finish();
    }

    /**
     * 支付失败
     */
    private void onPayFailed(){
        Toast.makeText(this,"支付失败",Toast.LENGTH_SHORT).show();
    }

    /**
     * 使用后台下发的订单信息调起支付宝支付
     * @param orderInfo 支付信息
     */
    private void startPay(final String orderInfo) {
        // A null or empty order string never reaches the SDK: the user sees a server error toast
        // and no pay thread starts.
        if (TextUtils.isEmpty(orderInfo)) {
            LogUtil.t("orderinfo error");
            ToastUtil.toastShort("服务器异常");
        } else {
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(PayActivity.this);
                    // payV2 blocks until the user finishes or leaves the payment flow, which is
                    // why it runs on payThread rather than the main thread.
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("msp", result.toString());
                    Message msg = new Message();
                    // Must match the case label in handler, or the result is dropped.
                    msg.what = 1;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };

            // 在子线程中调起支付
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }

    /**
     * 请求拉取支付宝订单
     */
    private void requestOrder() {
        // The dialog shows before the request starts so that doback can tell a request is in
        // flight from isShowing.
        showLoading();
        // Sends the order URL, the device Android ID, a fixed "2", the app package name and a
        // ten-digit timestamp. The call is kept in orderCall so doback can cancel it.
        orderCall = PayApi.getInstance().fetchOrderInfo(UrlUtil.getAliOrderInfo(), UIUtil.getAndroidID(),
                "2", App.get().packName, NetUtil.getTenDigitsTime());
        orderCall.enqueue(new BBCallback<BaseNetBean<PayOrderInfo>>() {
            @Override
            protected void onSuccess(Call<BaseNetBean<PayOrderInfo>> call,
                                     Response<BaseNetBean<PayOrderInfo>> response) {
                hideLoading();
                // Only status "1" counts as success, and only the first element of data is used
                // for the order string.
                if (TextUtils.equals("1",response.body().getStatus())){
                    startPay(response.body().getData().get(0).getOrderInfo());
                }else{
                    ToastUtil.toastShort("服务器异常");
                }
            }

            @Override
            protected void onFail(String msg) {
                // Failure also hides the dialog, so the next back press opens the exit dialog
                // instead of cancelling.
                hideLoading();
                ToastUtil.toastShort("网络异常");
            }
        });
    }

    /**
     * 显示加载进度
     */
    private void showLoading(){
        // Created lazily once and reused for later requests.
        if (loadingDialog == null){
            loadingDialog = new LoadingDialog.Builder(this).create();
        }
        loadingDialog.show();
    }

    /**
     * 隐藏加载进度
     */
    private void hideLoading(){
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    /**
     * 展示退出二次弹窗
     */
    private void showExitDialog(){
        // Builds the dialog on the UI thread and shows it on App's current activity. Its title
        // view id is looked up by name at runtime, while the two buttons use R ids.
        UIUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View dialogLayout = LayoutInflater
                        .from(App.get()).inflate(R.layout.dialog_pay_exit, null);

                Dialog dlgExit = new AlertDialog.Builder(App.get().getCurrentAct()).create();
                dlgExit.show();
                dlgExit.setContentView(dialogLayout);
                dlgExit.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                TextView title = dlgExit.findViewById(App.get().getResources().getIdentifier("dialog_exit_title", "id",
                        App.get().getPackageName()));
                title.setText(UIUtil.getString(R.string.pay_exit_confirm));

                Button sure = dlgExit.findViewById(R.id.dialog_exit_btn);
                sure.setText(UIUtil.getString("yes"));

                Button cancel = dlgExit.findViewById(R.id.dialog_cancel_btn);
                cancel.setText(UIUtil.getString("no"));

                sure.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trackEvent("确定离开是点击");
                        // Confirming dismisses the dialog and finishes this activity; cancelling
                        // only dismisses it and keeps the screen open.
                        dlgExit.dismiss();
                        PayActivity.this.finish();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trackEvent("确定离开否点击");
                        dlgExit.dismiss();
                    }
                });
            }
        });

    }

    @Override
    public void doback() {
        trackEvent("返回按钮点击");
        // While an order request is loading, back acts as "cancel the request": it hides the
        // dialog and cancels orderCall, and the screen stays open. Only a back press with no
        // loading dialog showing asks to exit.
        if (loadingDialog != null && loadingDialog.isShowing()){
            hideLoading();
            if (orderCall != null){
                orderCall.cancel();
            }
        }else{
            showExitDialog();
        }
    }

    /**
     * 配置统计事件
     * @param eventName 事件名称
     */
    private void trackEvent(String eventName){
        // Every event uses the same fixed event id, with fromSource and the step name as the other
        // two arguments.
        BBUmengAnalytics.get().sendEventWithMap("85E64E85F073C2569F258714ACB4D8F8", fromSource,
                eventName);
    }
}
