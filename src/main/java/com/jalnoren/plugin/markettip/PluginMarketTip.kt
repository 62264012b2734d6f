/*
 * Decides whether a light market tip may be shown for an app at an ad place, and launches
 * MarketTipActivity when asked to show it. isShow checks, in order, a daily count below two, a
 * tablet-plus-channel rule, a Chinese UI language, a fixed list of places and a channel rule that
 * for the A023 channels depends on Huawei union support. show raises the stored count before
 * launching the activity, and falls back to opening the download market on any exception. The
 * count and the day it belongs to are stored as strings, and reading the count first resets it
 * when a new day has begun.
 */
package com.jalnoren.plugin.markettip

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.jalnoren.app.App
import com.jalnoren.base.AppModule
import com.jalnoren.base.constants.AppModuleName
import com.jalnoren.channel.ChannelUtil
import com.jalnoren.plugin.markettip.activity.MarketTipActivity
import com.jalnoren.plugins.interfaces.IMarketTip
import com.jalnoren.utils.BBLogUtil
import com.jalnoren.utils.BusinessMarketUtil
import com.jalnoren.utils.KeyChainUtil
import com.jalnoren.utils.MarketUtil
import com.jalnoren.utils.SpUtil
import com.jalnoren.utils.UIUtil
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.meituan.robust.PatchProxyResult
import com.sinyee.jalnoren.base.BBHelper

/**
 * 轻提示插件
 */
class PluginMarketTip(context: Context) : AppModule<IMarketTip>(context), IMarketTip {
    companion object {
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null
    }

    private val tag = "PluginMarketTip"

    //每天当前已弹次数的 key
    private val curShowCountKey = "MARKETTIP_CUR_SHOW_COUNT"

    //指定日期第一次启动的 key，目的是记录日期，0 表示从来没启动过
    private val firstStartDayKey = "MARKETTIP_DAY_FIRST_START"

    // 当前广告位置，-1表示未设置位置
    private var curPlace = "-1"

    /**
     * 判断广告位置是否允许弹轻提示
     */
    private fun isPlaceAllowed(place: String): Boolean {
        // When the proxy reports a supported result, that result is returned instead of running
        // the body. Every method here except getModuleImpl opens with this same guard.
        val result: PatchProxyResult = PatchProxy.proxy(arrayOf(place), this, changeQuickRedirect, false, "do(String)", arrayOf(String::class.java), Boolean::class.javaPrimitiveType!!)
        if (result.isSupported) {
            return result.result as Boolean
        }

        //只有列出的位置允许弹出
        return when (place) {
            "1", "2", "3", "4", "6", "7", "22", "33" -> true
            else -> false
        }
    }

    /**
     * 特殊处理华为联盟:如果弹出轻提示的应用和当前应用都支持华为联盟精准分发，则不弹出轻提示<br></br>
     * 其他情况按照正常的逻辑处理
     *
     * @param pkg 弹出轻提示的应用
     */
    private fun isHuaweiUnionSupported(pkg: String): Boolean {
        val result: PatchProxyResult = PatchProxy.proxy(arrayOf(pkg), this, changeQuickRedirect, false, "for(String)", arrayOf(String::class.java), Boolean::class.javaPrimitiveType!!)
        if (result.isSupported) {
            return result.result as Boolean
        }

        //弹出轻提示应用：如果不支持精准分发，则不需要做其他处理
        if (!MarketUtil.isSupportHuaweiUnionDownload(pkg)) {
            // True means the tip may go ahead, because the tip app does not use precise
            // distribution.
            return true
        }
        //弹出轻提示应用：支持精准分发
        //当前应用：支持精准分发：则不弹出
        return if (MarketUtil.isSupportHuaweiUnionDownload(BBHelper.getPackageName())) {
            false
        } else true
        //当前应用：不支持精准分发：则正常处理
    }

    /**
     * 根据渠道来控制是否要弹窗
     */
    private fun isChannelAllowed(appKey: String): Boolean {
        val result: PatchProxyResult = PatchProxy.proxy(arrayOf(appKey), this, changeQuickRedirect, false, "if(String)", arrayOf(String::class.java), Boolean::class.javaPrimitiveType!!)
        if (result.isSupported) {
            return result.result as Boolean
        }

        // A null channel returns false, so no tip is shown. Example: channel A023_SDK with a
        // Huawei-union tip app while this app lacks support gives true.
        val channel = ChannelUtil.getChannelWithFullChannelStr(ChannelUtil.getChannel())
                ?: return false
        return when (channel) {
            "A002" -> true
            "A004" -> true
            "A017" -> true
            "A022" -> true
            "A023", "A023_SDK" -> isHuaweiUnionSupported(appKey)
            else -> false
        }
    }

    override fun getModuleName(): String {
        val result: PatchProxyResult = PatchProxy.proxy(arrayOf(), this, changeQuickRedirect, false, "getModuleName()", arrayOf(), String::class.java)
        if (result.isSupported) {
            return result.result as String
        }
        return AppModuleName.MarketTip
    }

    override fun getModuleImpl() = this

    override fun desc(): String {
        val result: PatchProxyResult = PatchProxy.proxy(arrayOf(), this, changeQuickRedirect, false, "desc()", arrayOf(), String::class.java)
        if (result.isSupported) {
            return result.result as String
        }
        return AppModuleName.MarketTip
    }

    override fun isShow(appKey: String, place: String): Boolean {
        val result: PatchProxyResult = PatchProxy.proxy(arrayOf(appKey, place), this, changeQuickRedirect, false, "isShow(String,String)", arrayOf(String::class.java, String::class.java), Boolean::class.javaPrimitiveType!!)
        if (result.isSupported) {
            return result.result as Boolean
        }

        //不能超过最大弹窗次数（每日）
        val curShowCount = curShowCount
        //平板（小米、三星渠道）不弹
        val tabletBrand = UIUtil.isTablet() && (ChannelUtil.isXiaomi() || ChannelUtil.isSamsung())
        //非中文不弹
        val isCn = "zh" == UIUtil.getLanguage()
        // Reading curShowCount runs first and may reset the day's count. The && chain
        // short-circuits, so isChannelAllowed is only reached after the other checks pass.
        // Example: count 1, place "3", zh, channel A002 gives true. A count of 2 gives false
        // whatever the other values are. isShow never raises the count.
        if (curShowCount < 2 && !tabletBrand
                && isPlaceAllowed(place)
                && isCn
                && isChannelAllowed(appKey)) {
            if (!TextUtils.equals(place, "0")) {
                curPlace = place
            }
            return true
        }
        return false
    }

    override fun show(appKey: String, appName: String, place: String) {
        if (PatchProxy.proxy(arrayOf(appKey, appName, place), this, changeQuickRedirect, false, "show(String,String,String)", arrayOf(String::class.java, String::class.java, String::class.java), Void.TYPE).isSupported) {
            return
        }

        // show does not call isShow itself, so callers must gate it first.
        try {
            //记录当前弹轻提示次数
            val curShowCount = curShowCount
            // The count is raised before the launch, so an attempt that then throws still counts
            // toward the daily limit.
            saveCurShowCount(curShowCount + 1)
            // show does not filter place, so "0" can arrive here; it leaves curPlace at its
            // earlier value.
            if (!TextUtils.equals(place, "0")) {
                curPlace = place
            }

            val intent = Intent()
            // If there is no current activity, curAct!! throws, and the catch below opens the
            // market directly.
            intent.setClass(App.get().curAct!!, MarketTipActivity::class.java)
            //选择要下载的包名
            intent.putExtra("app_key", appKey)
            //App名称
            intent.putExtra("app_name", appName)
            //广告位置
            intent.putExtra("ad_place", place)
            //启动
            UIUtil.startActivityForResult(intent)
        } catch (e: Exception) {
            //异常时直接打开下载市场
            BusinessMarketUtil.openDownloadMarket(appKey)
        }
    }

    /**
     * 保存当前弹框次数
     */
    private fun saveCurShowCount(count: Int) {
        if (PatchProxy.proxy(arrayOf(count), this, changeQuickRedirect, false, "do(int)", arrayOf(Int::class.javaPrimitiveType!!), Void.TYPE).isSupported) {
            return
        }

        // The count is stored as a decimal string, which is the form curShowCount parses back.
        writeStoredString(curShowCountKey, count.toString())
    }

    /**
     * 按天计数，如果缓存的天数和当前天数不一致，则清空缓存
     */
    private fun resetCountIfNewDay() {
        if (PatchProxy.proxy(arrayOf(), this, changeQuickRedirect, false, "do()", arrayOf(), Void.TYPE).isSupported) {
            return
        }

        //单位天
        val today = System.currentTimeMillis() / (24 * 60 * 60 * 1000)
        val day = readStoredString(firstStartDayKey, "0").toLong()
        // A stored value of 0 means no day was recorded yet. Only today is saved; the count is
        // left untouched.
        if (day == 0L) {
            //第一次启动
            writeStoredString(firstStartDayKey, today.toString())
        } else if (today - day >= 1) {
            //距离之前记录的时间超过 1 天，表明是新的一天，要将计数归0，并更新启动天数标志为今天
            saveCurShowCount(0)
            writeStoredString(firstStartDayKey, today.toString())
        }
    }

    /**
     * 读取当前轻提示弹框次数
     */
    private val curShowCount: Int
        get() {
            val result: PatchProxyResult = PatchProxy.proxy(arrayOf(), this, changeQuickRedirect, false, "if()", arrayOf(), Int::class.javaPrimitiveType!!)
            if (result.isSupported) {
                return result.result as Int
            }

            //如果是新的一天，则清空计数
            resetCountIfNewDay()
            var count = "0"
            val countStr = readStoredString(curShowCountKey, "0")
            // An empty stored value falls back to "0" before parsing.
            if (!TextUtils.isEmpty(countStr)) {
                count = countStr
            }
            // Logs at error level on every read of the count.
            BBLogUtil.e(tag, "getCurShowCount:$count")
            return count.toInt()
        }

    private fun readStoredString(key: String, defaultValue: String): String {
        val result: PatchProxyResult = PatchProxy.proxy(arrayOf(key, defaultValue), this, changeQuickRedirect, false, "do(String,String)", arrayOf(String::class.java, String::class.java), String::class.java)
        if (result.isSupported) {
            return result.result as String
        }

        // The store is chosen on each call from App.writeSDCard, so reads and writes go to the
        // same store only while that flag stays unchanged.
        return if (App.writeSDCard) {
            KeyChainUtil.get().getKeyChain(key, defaultValue)
        } else {
            SpUtil.getString(key, defaultValue)
        }
    }

    private fun writeStoredString(key: String, value: String) {
        if (PatchProxy.proxy(arrayOf(key, value), this, changeQuickRedirect, false, "if(String,String)", arrayOf(String::class.java, String::class.java), Void.TYPE).isSupported) {
            return
        }

        if (App.writeSDCard) {
            KeyChainUtil.get().setKeyChain(key, value)
        } else {
            SpUtil.putString(key, value)
        }
    }
}
