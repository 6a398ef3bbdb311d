/*
 * Reports ad events from plugins back to the host listener. Each method logs, writes the event
 * name into params under "method_name", and calls ListenerNotifier.funcFinished with the
 * module-qualified function name, the given code (0 by default) and the JSON text. The load event
 * is reported under addAd. Impression, click, open, close and reward are all reported under
 * showAd, so receivers tell them apart only by method_name.
 */
package com.dh.usdk.module.advertising.internal

import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.utils.UsdkClassLoader.getFullFuncNameByModuleName
import com.dh.usdk.module.advertising.AdvertisingModule
import com.dh.usdk.module.advertising.internal.constants.FuncName
import org.json.JSONObject

object AdCallback {

    /**
     * 广告加载成功
     */
    fun onAdLoaded(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdLoaded")
        // put overwrites any existing method_name and changes the caller's JSONObject, since that
        // same object is then serialized.
        params.put("method_name", "onAdLoaded")
        // The name is qualified with AdvertisingModule.instance.moduleName, so the first callback
        // also creates the module singleton if it does not yet exist.
        ListenerNotifier.getInstance().funcFinished(getFullFuncName(FuncName.ADD_AD), code, params.toString())
    }

    /**
     * 显示广告
     */
    fun onAdImpression(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdImpression")
        params.put("method_name", "onAdImpression")
        // Shares the showAd name with the click, open, close and reward callbacks; only
        // method_name differs between them.
        ListenerNotifier.getInstance().funcFinished(getFullFuncName(FuncName.SHOW_AD), code, params.toString())
    }

    /**
     * 广告被点击
     */
    fun onAdClicked(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdClicked")
        params.put("method_name", "onAdClicked")
        ListenerNotifier.getInstance().funcFinished(getFullFuncName(FuncName.SHOW_AD), code, params.toString())
    }

    /**
     * 打开广告页面
     */
    fun onAdOpened(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdOpened")
        params.put("method_name", "onAdOpened")
        ListenerNotifier.getInstance().funcFinished(getFullFuncName(FuncName.SHOW_AD), code, params.toString())
    }

    /**
     * 关闭广告页面
     */
    fun onAdClosed(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdClosed")
        params.put("method_name", "onAdClosed")
        ListenerNotifier.getInstance().funcFinished(getFullFuncName(FuncName.SHOW_AD), code, params.toString())
    }

    /**
     * 激励成功
     */
    fun onEarnedReward(params: JSONObject, code: Int = 0) {
        LogUtils.d("AdvertisingModule:onAdOpened")
        params.put("method_name", "onEarnedReward")
        ListenerNotifier.getInstance().funcFinished(getFullFuncName(FuncName.SHOW_AD), code, params.toString())
    }

    /**
     * 获取当前模块的全方法名
     */
    private fun getFullFuncName(funcName: String) = funcName.getFullFuncNameByModuleName(
        AdvertisingModule.instance.moduleName)

}
