/*
 * Robolectric tests that drive the pay screen end to end. Each test opens the screen through
 * PayBo.showPayActivity, builds the started intent into a live activity, and clicks its views.
 * setUp starts PayServer on the port taken from UrlUtil.getAliOrderInfo, so PayApi's requests
 * reach it. tearDown stops the server and resets PayTask to unpaid, because that flag is static
 * and would otherwise leak into later tests. Replies arrive on background threads and are posted
 * to the main looper, which awaitToast drains until a toast appears.
 */
package com.jalnoren.plugin.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.jalnoren.app.App;
import com.jalnoren.bo.PayBo;
import com.jalnoren.payserver.PayServer;
import com.jalnoren.plugin.pay.R;
import com.jalnoren.utils.UrlUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

/**
 * Tests of the pay screen, opened through the app's entry PayBo.showPayActivity, with the pay server
 * stand-in running on the port that the manifest's PAY_SERVER names.
 */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    private App app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric creates a new application for each test, so preferences start empty and
        // isNeedPay is true again.
        app = App.get();
        // URI.getPort gives -1 if PAY_SERVER names no port, and binding to -1 then throws.
        server = PayServer.start(URI.create(UrlUtil.getAliOrderInfo()).getPort());
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once instead of waiting for open exchanges.
        server.stop(0);
        PayTask.setPaidForTest(false);
    }

    @Test
    public void opensPayScreen() {
        PayActivity activity = open();
        assertEquals("购买", activity.getTitle().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_protocol)).isChecked());
        assertEquals("我已阅读并同意", text(activity, R.id.tv_agree_protocol));
        assertEquals("《服务协议》", text(activity, R.id.tv_protocol));
        assertEquals("我要购买", text(activity, R.id.tv_purchase));
        // A checked agreement box means the purchase button starts clickable with the orange
        // selector.
        assertPurchase(activity, true, R.drawable.selector_button_orange);
    }

    @Test
    public void agreementBoxTogglesPurchaseButton() {
        PayActivity activity = open();
        CheckBox box = activity.findViewById(R.id.cb_protocol);
        // Each click flips the box, and the button must follow in both directions.
        box.performClick();
        assertPurchase(activity, false, R.drawable.shape_button_gray);
        box.performClick();
        assertPurchase(activity, true, R.drawable.selector_button_orange);
    }

    @Test
    public void unpaidShowsFailureAndScreenStays() {
        // A non-empty device ID makes the order request carry every field PayServer checks, so it
        // answers status "1".
        setAndroidId();
        PayActivity activity = open();
        activity.findViewById(R.id.tv_purchase).performClick();
        // The loading dialog must already show right after the click, before any reply arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // PayTask answers unpaid by default, so the dialog must close and the screen must stay
        // open.
        assertEquals("支付失败", awaitToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidClearsPayStateAndCloses() {
        setAndroidId();
        // Set before opening the screen, so the payment answers paid.
        PayTask.setPaidForTest(true);
        PayActivity activity = open();
        activity.findViewById(R.id.tv_purchase).performClick();
        assertEquals("支付成功", awaitToast());
        assertTrue(activity.isFinishing());
        // A successful payment must have cleared the stored pay state, so a second call starts no
        // activity.
        PayBo.showPayActivity("test");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverRefusingOrderWithoutDeviceId() {
        // Without setAndroidId the request is expected to lack an androidId, so PayServer's status
        // "0" reply must surface as "服务器异常".
        PayActivity activity = open();
        activity.findViewById(R.id.tv_purchase).performClick();
        assertEquals("服务器异常", awaitToast());
    }

    @Test
    public void serverUnreachable() {
        // With the server stopped, the connection fails and the screen must show the network error
        // toast.
        server.stop(0);
        setAndroidId();
        PayActivity activity = open();
        activity.findViewById(R.id.tv_purchase).performClick();
        assertEquals("网络异常", awaitToast());
    }

    @Test
    public void protocolLinkOpensAgreement() {
        PayActivity activity = open();
        activity.findViewById(R.id.tv_protocol).performClick();
        // getNextStartedActivity removes the intent it returns, so the intent is read once and
        // then built into a real ProtocolActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProtocolActivity.class.getName(), intent.getComponent().getClassName());
        Activity protocol = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
        assertEquals("服务协议", protocol.getTitle().toString());
        assertEquals(app.getString(R.string.protocol_content),
                text(protocol, R.id.tv_protocol_content));
    }

    @Test
    public void backWhileLoadingCancelsOrder() {
        setAndroidId();
        PayActivity activity = open();
        activity.findViewById(R.id.tv_purchase).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // the back key, which goes to the dialog in front
        loading.onBackPressed();
        assertFalse(loading.isShowing());
        // the cancelled call ends in failure, not in a payment
        assertEquals("网络异常", awaitToast());
        // The same latest dialog proves no new dialog was shown after the cancel.
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        PayActivity activity = open();
        Dialog exit = pressBackOnScreen(activity);
        assertEquals("确定离开吗？", text(exit, R.id.dialog_exit_title));
        assertEquals("是", text(exit, R.id.dialog_exit_btn));
        assertEquals("否", text(exit, R.id.dialog_cancel_btn));
        exit.findViewById(R.id.dialog_cancel_btn).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        // A second back press must open the exit dialog again, and its yes button finishes the
        // screen.
        pressBackOnScreen(activity).findViewById(R.id.dialog_exit_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Every test enters the way the app does, so PayBo's need-pay check and the FROM extra are
     * exercised too.
     */
    private PayActivity open() {
        PayBo.showPayActivity("test");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("test", intent.getStringExtra("FROM"));
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    private void setAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    private static void assertPurchase(Activity activity, boolean clickable, int background) {
        TextView purchase = activity.findViewById(R.id.tv_purchase);
        assertEquals(clickable, purchase.isClickable());
        // getCreatedFromResId tells which drawable resource the background was inflated from.
        assertEquals(background, shadowOf(purchase.getBackground()).getCreatedFromResId());
    }

    private static String text(Object screen, int id) {
        // Accepts a Dialog or an Activity, since both look up IDs in their own content; any other
        // object throws ClassCastException.
        TextView view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id)
                : ((Activity) screen).findViewById(id);
        return view.getText().toString();
    }

    private static Dialog pressBackOnScreen(Activity activity) {
        // Both down and up are sent, since the back key acts on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the posted work, so the exit dialog is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        return exit;
    }

    /**
     * Runs the main looper until a toast shows, as the answers come from other threads.
     */
    private static String awaitToast() {
        // Ten-second limit, polling every 10 ms; each pass runs the tasks that background replies
        // have posted to the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("no toast");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
