/*
 * Singleton around UMShareAPI that sets QQ, WeChat and Sina Weibo credentials from app metadata,
 * shares text, images or links, and starts or revokes platform authorization. configPlatform must
 * run first. It stores the activity and UMShareAPI instance that onActivityResult, auth,
 * deleteAuth and getUserInfo rely on, and records which platforms had full credentials for
 * dataComplete. shareOne throttles calls to one per second and fills defaults for empty arguments.
 * It then writes the chosen SHARE_MEDIA into the shared media field, checks the app is installed,
 * and hands off to a per-platform method that builds a ShareAction. media is mutable state shared
 * by sharing, authorization and user-info calls, so each entry point sets it before use.
 */
package com.jalnoren.plugin.umengshare.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.utils.ApkUtil;
import com.jalnoren.utils.BitmapUtil;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.StringUtil;
import com.jalnoren.utils.ToastUtil;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.Map;

/*友盟分享帮助类*/
public class UmengShareUtil {

    /**
     * Assigned only in configPlatform; every method that touches it needs that call to have
     * happened first.
     */
    private UMShareAPI mShareAPI;
    /**
     * Written by shareOne, authOne, deleteAuthOne and getUserInfo, and read later by the share
     * helpers, auth and deleteAuth. Its value is always the last platform chosen.
     */
    private SHARE_MEDIA media;
    /**
     * The activity stored by configPlatform; auth, deleteAuth and getUserInfo use it, while
     * shareOne uses the activity passed to it.
     */
    private Activity act;
    private WxUserInfo mWXUserInfo = new WxUserInfo();

    /**
     * Each flag is set to true only in its configPlatform4* method, when both metadata values are
     * non-empty, and nothing here sets it back to false.
     */
    private boolean qqComplete, sinaComplete, weixinComplete;
    /**
     * Throttle timestamps in milliseconds for shareOne; lastTime starts at 0, so the first call
     * always passes.
     */
    private long lastTime, curTime;

    /*分享平台类型*/
    public class Platform {
        public static final int SinaWeibo = 1;
        public static final int TencentWeibo = 2;
        public static final int QZone = 6;
        public static final int Facebook = 10;
        public static final int Twitter = 11;
        public static final int WeixinFriend = 22;
        public static final int WeixinCircle = 23;
        public static final int QQClient = 24;
        public static final int Kakao = 25;
        public static final int Mail = 18;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class, and the JVM's
     * class initialization makes that creation happen once.
     */
    private static class UmengShareUtilHolder {
        private final static UmengShareUtil INSTANCE = new UmengShareUtil();
    }

    public static synchronized UmengShareUtil getInstance() {
        return UmengShareUtilHolder.INSTANCE;
    }

    private UmengShareUtil() {
    }

    public void onPause() {
    }

    public void onResume() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the platform's result to UMShareAPI; mShareAPI is null until configPlatform has
        // run.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    /* 保存当前Activity并配置各分享平台 */
    public void configPlatform(Activity act) {
        this.act = act;

        mShareAPI = UMShareAPI.get(act);

        // The UMShare debug flag mirrors the app's debug flag.
        Config.DEBUG = App.get().debug;

        configPlatform4QQ();
        configPlatform4WX();
        configPlatform4Sina();
    }

    /**
     * 微信配置
     */
    private void configPlatform4WX() {
        // A missing metadata key falls back to "", which makes the check below skip WeChat and
        // leave weixinComplete false.
        String wxAppid = App.get().METADATA.getString("and_um_wxappid", "");
        String wxAppSecret = App.get().METADATA.getString("and_um_wxappsecrte", "");
        if (!TextUtils.isEmpty(wxAppid) && !TextUtils.isEmpty(wxAppSecret)) {
            weixinComplete = true;
            LogUtil.e("wxAppid = " + wxAppid);
            // Both WeChat values go through StringUtil.swapLastTwoChars before reaching
            // PlatformConfig; the log line shows the id as stored in metadata.
            wxAppid = StringUtil.swapLastTwoChars(wxAppid);
            wxAppSecret = StringUtil.swapLastTwoChars(wxAppSecret);
            PlatformConfig.setWeixin(wxAppid, wxAppSecret);
        }
    }

    /**
     * 新浪微博配置
     */
    private void configPlatform4Sina() {
        String sinaId = App.get().METADATA.getString("and_um_sinaid", "");
        String sinaKey = App.get().METADATA.getString("and_um_sinakey", "");
        if (!TextUtils.isEmpty(sinaId) && !TextUtils.isEmpty(sinaKey)) {
            sinaComplete = true;
            sinaId = StringUtil.swapLastTwoChars(sinaId);
            // The key loses its first character and is then swapped, while the id is only swapped;
            // the transformed key is passed first and the id second. For example, a key "xabcd"
            // becomes "abcd" before the swap.
            PlatformConfig.setSinaWeibo(StringUtil.swapLastTwoChars(sinaKey.substring(1, sinaKey.length())), sinaId, "http://sns.whalecloud.com");
        }
    }

    /**
     * QQ配置
     */
    private void configPlatform4QQ() {
        String qqAppid = App.get().METADATA.getString("and_um_qqappid", "");
        String qqAppKey = App.get().METADATA.getString("and_um_qqappkey", "");
        if (!TextUtils.isEmpty(qqAppid) && !TextUtils.isEmpty(qqAppKey)) {
            qqComplete = true;
            // The QQ app id loses its first character before swapping, but the key is only
            // swapped; for example "x123" becomes "123" first, and a one-character id becomes "".
            qqAppid = StringUtil.swapLastTwoChars(qqAppid.substring(1, qqAppid.length()));
            qqAppKey = StringUtil.swapLastTwoChars(qqAppKey);
            PlatformConfig.setQQZone(qqAppid, qqAppKey);
        }
    }

    /**
     * 1秒内多次调用分享只按照一次处理
     */
    public void shareOne(Activity act, Integer platform, String title, String text, String imagePath, String url) {
        // A call less than or equal to 1000 ms after the last accepted call is dropped whole, and
        // lastTime is not updated. With lastTime at 5000, a call at 5800 is ignored and a call at
        // 6001 goes through and sets lastTime to 6001.
        this.curTime = System.currentTimeMillis();
        if ((curTime - lastTime) > 1000) {
            lastTime = curTime;
            // Null or empty title, text and url are replaced by built-in defaults; a null
            // imagePath becomes "", meaning no image.
            title = (title == null || "".equals(title)) ? "童趣乐园，开启孩子的快乐童年！" : title;
            text = (text == null || "".equals(text)) ? "分享游戏<童趣乐园>！好游戏天天玩！" : text;
            imagePath = (imagePath == null || "".equals(imagePath)) ? "" : imagePath;
            url = (url == null || "".equals(url)) ? "http://www.funland.example" : url;
            // platform is unboxed here, so a null code throws a NullPointerException.
            switch (platform) {
                case Platform.SinaWeibo:
                    media = SHARE_MEDIA.SINA;
                    // Sina Weibo, QZone and QQ check installation through UMShareAPI against App's
                    // main activity. The WeChat cases check for the package directly with ApkUtil,
                    // and Facebook has no check.
                    if (mShareAPI.isInstall(App.get().mainActivity, media)) {
                        shareSinaWeiboListener(act, title, text, url, imagePath);
                    } else {
                        ToastUtil.toastShort("您的设备上还没有安装微博哦~");
                    }
                    break;

                case Platform.QZone:
                    media = SHARE_MEDIA.QZONE;
                    if (mShareAPI.isInstall(App.get().mainActivity, media)) {
                        shareQzoneListener(act, title, text, url, imagePath);
                    } else {
                        ToastUtil.toastShort("您的设备上还没有安装QQ哦~");
                    }
                    break;
                case Platform.Facebook:
                    media = SHARE_MEDIA.FACEBOOK;
                    shareFacebookListener(act, title, text, url, imagePath);
                    break;
                case Platform.WeixinFriend:
                    media = SHARE_MEDIA.WEIXIN;
                    if (ApkUtil.isInstalled("com.tencent.mm")) {
                        shareWxFriendListener(act, title, text, url, imagePath);
                    } else {
                        ToastUtil.toastShort("您的设备上还没有安装微信哦~");
                    }

                    break;

                case Platform.WeixinCircle:
                    media = SHARE_MEDIA.WEIXIN_CIRCLE;
                    if (ApkUtil.isInstalled("com.tencent.mm")) {
                        shareWxCircleListener(act, title, text, url, imagePath);
                    } else {
                        ToastUtil.toastShort("您的设备上还没有安装微信哦~");
                    }

                    break;
                case Platform.QQClient:
                    media = SHARE_MEDIA.QQ;
                    if (mShareAPI.isInstall(App.get().mainActivity, media)) {
                        shareQQListener(act, title, text, url, imagePath);
                    } else {
                        ToastUtil.toastShort("您的设备上还没有安装QQ哦~");
                    }
                    break;
                case Platform.Twitter:
                    break;
                case Platform.Kakao:
                    break;
                case Platform.Mail:
                    break;

            }
        }
    }

    /**
     * QQ分享
     */
    private void shareQQListener(final Activity act, final String title, final String text, final String url, final String imagePath) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The share runs on the UI thread and is skipped without any message if the
                // activity lacks window focus at that moment.
                if (act.hasWindowFocus()) {

                    UMImage image = null;
                    // image stays null for an empty path, so only the text is shared; otherwise
                    // the file is decoded into a bitmap.
                    if (!("".equals(imagePath)) && imagePath != null && imagePath.length() > 0) {
                        image = new UMImage(act, BitmapFactory.decodeFile(imagePath));
                    }
                    ShareAction umShareQQ = new ShareAction(act);
                    umShareQQ.setPlatform(media).withText(text).withMedia(image).share();
                }
            }
        });
    }

    /**
     * QQ空间分享
     */
    private void shareQzoneListener(final Activity act, final String title, final String text, final String url, final String imagePath) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act.hasWindowFocus()) {

                    UMImage image = null;
                    if (!("".equals(imagePath)) && imagePath != null && imagePath.length() > 0) {
                        // QZone loads its bitmap with BitmapUtil.getBitmapFromData instead of
                        // BitmapFactory.decodeFile.
                        image = new UMImage(act, BitmapUtil.getBitmapFromData(imagePath));
                    }
                    ShareAction umShareQzone = new ShareAction(act);
                    umShareQzone.setPlatform(media).withText(text).withMedia(image).share();
                }
            }
        });
    }

    /**
     * 新浪微博分享
     */
    private void shareSinaWeiboListener(final Activity act, final String title, final String text, final String url, final String imagePath) {
        // Unlike the other helpers, this runs on the caller's thread and is not posted to the UI
        // thread.
        if (act.hasWindowFocus()) {

            UMImage image = null;
            if (!("".equals(imagePath)) && imagePath != null && imagePath.length() > 0) {
                image = new UMImage(act, BitmapFactory.decodeFile(imagePath));
            }
            ShareAction umShareSinaWeibo = new ShareAction(act);
            // The url is appended to the text with no separator, so text "A" and url "B" share as
            // "AB".
            umShareSinaWeibo.withText(text + url).withMedia(image).setPlatform(media).share();
        }
    }

    /**
     * 微信好友分享
     */
    private void shareWxFriendListener(final Activity act, final String title, final String text, final String url, final String imagePath) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act.hasWindowFocus()) {

                    UMImage image = null;
                    if (!("".equals(imagePath)) && imagePath != null && imagePath.length() > 0) {
                        image = new UMImage(act, BitmapFactory.decodeFile(imagePath));
                    }
                    // WeChat friends get a link card built from the url and title, with an empty
                    // description and the optional image as the card's picture.
                    UMWeb web = new UMWeb(url, title, "", image);
                    ShareAction wxFriendsShareAction = new ShareAction(act);
                    wxFriendsShareAction.setPlatform(media).withText(text).withMedia(web).share();

                }
            }
        });
    }

    private UMWeb getUMWeb(String url, String title, UMImage image) {
        UMWeb web = new UMWeb(url);
        web.setThumb(image);
        web.setTitle(title);
        return web;
    }

    /**
     * 微信朋友圈分享
     */
    private void shareWxCircleListener(final Activity act, final String title, final String text, final String url, final String imagePath) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act.hasWindowFocus()) {

                    UMImage image = null;
                    if (!("".equals(imagePath)) && imagePath != null && imagePath.length() > 0) {
                        image = new UMImage(act, BitmapFactory.decodeFile(imagePath));
                    }
                    // Same link card as a friend share, sent to SHARE_MEDIA.WEIXIN_CIRCLE, which
                    // shareOne set in media.
                    UMWeb web = new UMWeb(url, title, "", image);
                    ShareAction wxCircleAction = new ShareAction(act);
                    wxCircleAction.setPlatform(media).withText(text).withMedia(web).share();
                }
            }
        });
    }

    /**
     * Facebook 分享
     */
    private void shareFacebookListener(final Activity act, final String title, final String text, final String url, final String imagePath) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act.hasWindowFocus()) {

                    UMImage image = null;
                    if (!("".equals(imagePath)) && imagePath != null && imagePath.length() > 0) {
                        image = new UMImage(act, BitmapFactory.decodeFile(imagePath));
                    }
                    ShareAction fbShareAction = new ShareAction(act);
                    fbShareAction.setPlatform(media).withText(text).withMedia(image).share();
                }
            }
        });
    }

    /**
     * 授权回调侦听
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
        }
    };

    /**
     * 新浪，微信授权
     */
    public void authOne(Integer platform) {
        // A code outside these four cases leaves media at whatever the previous call set, and auth
        // then uses that value.
        switch (platform) {
            case Platform.SinaWeibo:
                media = SHARE_MEDIA.SINA;
                break;
            case Platform.WeixinFriend:
                media = SHARE_MEDIA.WEIXIN;
                break;
            case Platform.QZone:
                media = SHARE_MEDIA.QZONE;
                break;
            case Platform.WeixinCircle:
                media = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
        }

        auth();
    }

    // 授权
    private void auth() {
        // Authorization starts only if the target app is installed, checked against the activity
        // stored by configPlatform.
        if (mShareAPI.isInstall(act, media)) {
            mShareAPI.doOauthVerify(act, media, umAuthListener);
        }
    }

    /**
     * 新浪，微信授权取消
     */
    public void deleteAuthOne(Integer platform) {
        // Only Sina Weibo and WeChat friend codes change media; any other code keeps the earlier
        // value.
        switch (platform) {
            case Platform.SinaWeibo:
                media = SHARE_MEDIA.SINA;
                break;
            case Platform.WeixinFriend:
                media = SHARE_MEDIA.WEIXIN;
                break;
        }

        deleteAuth();
    }

    // 取消授权
    private void deleteAuth() {
        if (mShareAPI.isInstall(act, media)) {
            mShareAPI.deleteOauth(act, media, umDelAuthListener);
        }
    }

    /**
     * 取消授权回调
     */
    private UMAuthListener umDelAuthListener = new UMAuthListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
        }
    };

    /**
     * 获取微信用户信息
     */
    public String getUserInfo() {
        String data = "";
        // Side effect: media becomes SHARE_MEDIA.WEIXIN for any later call that reads it.
        media = SHARE_MEDIA.WEIXIN;
        // Info is fetched only for an already authorized WeChat account. The request is
        // asynchronous, so the method returns "" at once and the result arrives later in
        // umGetUserInfo.
        if (mShareAPI.isAuthorize(act, media)) {
            mShareAPI.getPlatformInfo(act, media, umGetUserInfo);
        }
        return data;
    }

    /**
     * 用户信息 回调
     */
    private UMAuthListener umGetUserInfo = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Stores the map's toString form, not the map itself, in mWXUserInfo.
            mWXUserInfo.setInfo(data.toString());
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };


    /**
     * 返回厂商需要的数据是否完整
     */
    public boolean dataComplete(int type) {
        boolean complete = false;
        // These type codes (1 Sina, 2 QQ, 3 WeChat) differ from the Platform constants, and any
        // other value returns false.
        switch (type) {
            case 1:
                complete = sinaComplete;
                break;
            case 2:
                complete = qqComplete;
                break;
            case 3:
                complete = weixinComplete;
                break;
        }
        return complete;
    }

    /**
     * 分享回调
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            LogUtil.e("umeng share util onCancel", "platform===" + platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            LogUtil.e("umeng share util onError", "platform===" + platform);
            LogUtil.e("umeng share util onError", "error===" + t);
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            LogUtil.e("umeng share util onResult", "platform===" + platform);
        }
    };
}
