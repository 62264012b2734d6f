/*
 * Picks the startup-image ad to show and returns its fields as a JSON text, backed by an image
 * cache on the SD card and a keychain copy of the last result. getADData looks for the ad's .png,
 * then .jpg, under its ad-id folder. If one is found, it fills the static fields, builds the JSON,
 * logs an analytics event and saves an encoded copy to the keychain on a background thread.
 * Otherwise it starts a thread that downloads the image for a later launch, and it answers from
 * the keychain. All state is static and shared between these calls, so writeKcResult reads
 * whatever fields the last getADData call set.
 */
package com.jalnoren.bbmodule.plugin.babybusad.logic.bo;

import android.app.Activity;

import com.jalnoren.bbmodule.plugin.babybusad.PluginJalnorenAd;
import com.jalnoren.bbmodule.plugin.babybusad.logic.BBADUnitData;
import com.jalnoren.bbmodule.utils.BBCodeC;
import com.jalnoren.bbmodule.utils.BBFileUtil;
import com.jalnoren.bbmodule.utils.ReflectUtil;
import com.jalnoren.bbmodule.utils.SDCardUtil;
import com.jalnoren.bbmodule.utils.common.BBApplication;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:启动图广告的逻辑处理类
 */
public class BBADStartupBo extends BBADBaseBo {
    /** 广告数据中的appKey */
    private static String appKey;
    /** 广告数据中的广告名字 */
    private static String appName;
    /** 广告数据中的打开广告链接 */
    private static String appLink;
    /** 广告数据中的打开广告本地图片存放地址 */
    private static String appImagePath;
    /** 广告数据中的友盟统计后台的KEY */
    private static String umKey;
    /**
     * 本地图片的文件名，取自广告图片地址
     */
    private static String timestamp = "img";
    /** 广告数据的的keychain存放地址 */
    private static String kc_img = "cbbpblb_bo_1";
    /** 广告数据的的keychain存放地址 */
    private static String kc_img_app = kc_img + PluginJalnorenAd.AD_APPKEY;
    /**
     * 广告展示的监播链接
     */
    private static String exposureUrl = "";

    /**
     * openType 默认是0
     */
    private static int openType = 0;

    /**
     * An id of "0" selects the default startup folder and the kc_img key. Any other id selects the
     * appkey folder and kc_img_app.
     */
    private static String adId = "0";

    /**
     * 获取广告展示数据
     *
     * @param act
     * @param adData 用户自定义广告展示的配置类
     * @return {"appKey":"...", "appName":"图片名字",
     *         "appLink":"广告的跳转地址", "appImagePath":"图片地址", ...}
     * @throws Exception
     */
    public static String getADData(final Activity act, BBADUnitData adData)
            throws Exception {
        // Reset first so a call that finds nothing leaves it false. readKcResult sets it again
        // when a cached value exists.
        isShowing = false;
        String result = "{}";
        if (adData != null) {
            adId = adData.getAdID();
            final String url = adData.getUrl();
            appKey = adData.getAppKey();

            // The base file name of the URL, e.g. ".../ad/banner01.png" gives "banner01". A URL
            // whose last dot comes before its last slash, or has no dot, makes substring throw out
            // of getADData.
            timestamp = url.substring(url.lastIndexOf("/") + 1,
                    url.lastIndexOf("."));

            String folderPath = PluginJalnorenAd.AD_FOLDER_STARTUP;
            if (!adId.equals("0")) {
                folderPath = PluginJalnorenAd.AD_FOLDER_STARTUP_APPKEY;
            }

            // Rejects an adId or timestamp containing parts such as "../" that would resolve
            // outside the ad folder. The download branch still runs when this is false, but
            // handlerLoading repeats the check and returns early.
            boolean inFolder = isInsideFolder(SDCardUtil.getSDPATH()
                    + folderPath, "a_" + adId + "/" + timestamp + ".png");

            // A .png is preferred. The .jpg is looked for only when no .png exists.
            if (inFolder && BBFileUtil.checkFileInSdcardDir(act, folderPath + "a_"
                    + adId + "/" + timestamp + ".png")) {
                appName = adData.getAppName();
                appLink = adData.getOpenUrl();
                appImagePath = SDCardUtil.getSDPATH() + folderPath + "a_"
                        + adId + "/" + timestamp + ".png";
                umKey = adData.getUmKey();
                exposureUrl = adData.getExposureUrl().trim();
                if (exposureUrl == null || "".equals(exposureUrl)) {
                    exposureUrl = "[]";
                }

                openType = adData.getOpenType();

                // Built by concatenation without escaping. exposureUrl goes in unquoted, so it
                // must already be JSON array text, and the key is spelled exprosureUrl, which
                // readers must match.
                result = "{\"appKey\":\"" + appKey + "\",\"appName\":\""
                        + appName + "\",\"appLink\":\"" + appLink
                        + "\",\"appImagePath\":\"" + appImagePath
                        + "\",\"umKey\":\"" + umKey + "\",\"exprosureUrl\":"
                        + exposureUrl + ",\"openType\":\"" + openType + "\"}";

                // Set to true only when the image file was found on disk.
                isShowing = true;
                ReflectUtil
                        .invokeStaticMethod(
                                "com.jalnoren.bbmodule.system.jni.PlatformSystem",
                                "sendEventUMeng",
                                new Object[]{
                                        "22d969b26d85896ca5e501ecae0d4431",
                                        appKey});
            } else if (inFolder && BBFileUtil.checkFileInSdcardDir(act, folderPath + "a_"
                    + adId + "/" + timestamp + ".jpg")) {
                // Same as the png branch, except that appImagePath ends in .jpg.
                appName = adData.getAppName();
                appLink = adData.getOpenUrl();
                appImagePath = SDCardUtil.getSDPATH() + folderPath + "a_"
                        + adId + "/" + timestamp + ".jpg";
                umKey = adData.getUmKey();
                exposureUrl = adData.getExposureUrl().trim();
                if (exposureUrl == null || "".equals(exposureUrl)) {
                    exposureUrl = "[]";
                }

                openType = adData.getOpenType();

                result = "{\"appKey\":\"" + appKey + "\",\"appName\":\""
                        + appName + "\",\"appLink\":\"" + appLink
                        + "\",\"appImagePath\":\"" + appImagePath
                        + "\",\"umKey\":\"" + umKey + "\",\"exprosureUrl\":"
                        + exposureUrl + ",\"openType\":\"" + openType + "\"}";

                isShowing = true;
                ReflectUtil
                        .invokeStaticMethod(
                                "com.jalnoren.bbmodule.system.jni.PlatformSystem",
                                "sendEventUMeng",
                                new Object[]{
                                        "22d969b26d85896ca5e501ecae0d4431",
                                        appKey});
            } else {
                // Runs the download off the calling thread so getADData returns at once. Failures
                // are only printed, and the image is used from a later call.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            handlerLoading(act, adId, url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        // An empty result falls back to the cached keychain value, and a built result is saved.
        // result is never null at this point.
        if (result != null && "{}".equals(result)) {
            result = readKcResult();
        } else if (result != null && !"{}".equals(result)) {
            writeKcResult(result);
        }
        return result;
    }

    // 应用启动的时候读取KeyChain中的值
    private static String readKcResult() {
        // Tries the app-key entry first, then the default one. Writes go to only one of them,
        // chosen by adId.
        String deValue = BBApplication.getInstance().getKeyChain(kc_img_app);
        if (deValue == null || "".equals(deValue)) {
            deValue = BBApplication.getInstance().getKeyChain(kc_img);
        }
        if (deValue == null || "".equals(deValue)) {
            deValue = "{}";
            isShowing = false;
            return deValue;
        }
        // Relies on umKey being the fifth comma-separated field of the text writeKcResult stores,
        // after appKey, appName, appLink and appImagePath. For example, "umKey":"XYZ" splits on
        // ':' into "umKey" and "XYZ", each still in quotes.
        String[] strArray = StringUtils.split(deValue, ",");
        String[] umStr = StringUtils.split(strArray[4], ":");
        String decodedUmKey = "";

        if (umStr[1] != null && !"".equals(umStr[1])) {
            // Values that are an empty or single-space quoted string are not decoded, and a decode
            // failure leaves the key empty.
            if (!"\"\"".equals(umStr[1]) && !"\" \"".equals(umStr[1])) {
                try {
                    // BBCodeC.sk is shared static state, set here to the same key writeKcResult
                    // sets before encoding.
                    BBCodeC.sk = "ilovebabybus";
                    decodedUmKey = BBCodeC.decode(umStr[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    decodedUmKey = "";
                }
            }
        }
        String tempValue = "";
        // Rejoins the fields with commas and replaces the fifth with the decoded key in quotes.
        // The trailing comma is cut off below.
        for (int i = 0; i < strArray.length; i++) {
            if (i != 4) {
                tempValue += strArray[i] + ",";
            } else {
                tempValue += umStr[0] + ":\"" + decodedUmKey + "\"" + ",";
            }
        }

        if (!"".equals(tempValue)) {
            deValue = StringUtils.substring(tempValue, 0,
                    tempValue.length() - 1);
        }

        // Any non-empty cached value marks the ad as showable.
        isShowing = true;

        return deValue;
    }

    private void writeAdData(String path) {
    }

    // 当前是否有可展示的启动图广告
    public static boolean isShowing = false;

    // 应用启动的时候把封装过的值存储到KeyChain中
    private static void writeKcResult(final String value) throws Exception {
        // The passed value is checked only for emptiness. The stored text is rebuilt from the
        // static fields with umKey encoded, and those fields are read when the thread runs, not
        // when this is called.
        new Thread(new Runnable() {
            public void run() {
                if (value != null && !"".equals(value)) {
                    String result = null;
                    try {
                        BBCodeC.sk = "ilovebabybus";
                        String encodedUmKey = "";
                        if (umKey != null && !"".equals(umKey)) {
                            encodedUmKey = BBCodeC.encode(umKey);
                        }
                        result = "{\"appKey\":\"" + appKey + "\",\"appName\":\""
                                + appName + "\",\"appLink\":\"" + appLink
                                + "\",\"appImagePath\":\"" + appImagePath
                                + "\",\"umKey\":\"" + encodedUmKey
                                + "\",\"exprosureUrl\":" + exposureUrl
                                + ",\"openType\":\"" + openType + "\"}";

                        // The key is chosen by adId, matching the order readKcResult tries.
                        if (!adId.equals("0")) {
                            BBApplication.getInstance().setKeyChain(kc_img_app, result);
                        } else {
                            BBApplication.getInstance().setKeyChain(kc_img, result);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // 检查KeyChain数据中的图片是否存在
    private static boolean checkKcResultEnable(Activity act, String data) {
        // Returns true only if the data parses as JSON and its appImagePath exists. A parse error
        // gives false.
        String path = "";
        try {
            path = new JSONObject(data).getString("appImagePath");
            if (SDCardUtil.checkFileExist(path)) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    // 处理数据是否需要加载
    private static void handlerLoading(Activity act, String adId, String url)
            throws Exception {
        // Strips and then re-adds the prefix, so "7" and "a_7" both become "a_7".
        if (adId != null && !"".equals(adId)) {
            adId = adId.replace("a_", "");
        }
        String folderPath = PluginJalnorenAd.AD_FOLDER_STARTUP;
        if (!adId.equals("0")) {
            folderPath = PluginJalnorenAd.AD_FOLDER_STARTUP_APPKEY;
        }
        adId = "a_" + adId;

        // The containment check uses the .png name whatever the URL's extension, and nothing is
        // downloaded if it fails.
        if (!isInsideFolder(SDCardUtil.getSDPATH() + folderPath, adId + "/"
                + timestamp + ".png")) {
            return;
        }

        if (!BBFileUtil.checkFileInSdcardDir(act, folderPath)) { // 不存在文件夹
            BBFileUtil.createFileToSdcardDir(act, folderPath);
        }

        File fd = new File(SDCardUtil.getSDPATH() + folderPath);
        String[] files = fd.list();

        // Counts every "a_" folder, the current one included, and tracks the smallest numeric id
        // among the others. For folders a_3, a_9 and a_5 with current a_9, this gives count 3,
        // contains true and minAdId 3. A folder such as "a_x" makes parseInt throw.
        boolean contains = false;
        int count = 0;
        int minAdId = 0;
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) { // 根据广告ID判断是否存在
                String name = files[i];
                if (name.startsWith("a_")) {
                    count++;
                    if (adId.equals(name)) {
                        contains = true;
                        continue;
                    }
                    int currentId = Integer.parseInt(name.split("_")[1]);
                    if (minAdId == 0) {
                        minAdId = currentId;
                    }
                    if (minAdId > currentId) {
                        minAdId = currentId;
                    }
                }
            }
        }
        if (!contains) {
            BBFileUtil.createFileToSdcardDir(act, folderPath + adId + "/");
        }

        // The file is saved as .jpg only when the URL ends in .jpg, otherwise as .png.
        String endStr = ".png";
        if (url.endsWith(".jpg")) {
            endStr = ".jpg";
        }

        handlerDownload(url, SDCardUtil.getSDPATH() + folderPath + adId + "/"
                + timestamp + endStr);

        // When more ad folders exist than the buffer pool size, the one with the lowest numeric ID
        // is deleted. The current ad's folder is left out of that choice.
        if (count > PluginJalnorenAd.AD_BUFFER_POOL_SIZE) {
            // count was taken before this ad's folder was created, so a new ad is not counted in
            // it.
            String dir = SDCardUtil.getSDPATH() + folderPath + "a_" + minAdId + "/";
            BBFileUtil.deleteDirectory(new File(dir));
        }
    }

    // 判断相对路径是否位于指定文件夹内
    private static boolean isInsideFolder(String folder, String relative)
            throws IOException {
        // Canonical paths resolve ".." and symbolic links. Appending the separator keeps a sibling
        // such as "startup2" from matching "startup", and rejects the base folder itself.
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, relative).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    // 处理下载的文件
    private static void handlerDownload(String url, String fileName)
            throws Exception {
        String endStr = ".png";
        if (fileName.endsWith(".jpg")) {
            endStr = ".jpg";
        }

        // Downloads to a .temp name and renames afterwards, so a half-written file never carries
        // the name getADData checks for.
        String tempFileName = fileName.replace("/" + timestamp + endStr,
                "/" + timestamp + ".temp");

        File tempFile = new File(tempFileName);
        BBFileUtil.copyURLToFile(new URL(url), tempFile);
        tempFile.renameTo(new File(fileName));
    }
}
