/*
 * On construction, sets AppsFlyer debug logging from LogUtils.isDebug, then reads the AppsFlyer
 * UID for the given activity and stores it in ParameterManager as appflyer_id, logging through the
 * AppsflyerPluginImpl singleton.
 */
package com.dh.usdk.plugin.appsflyer.thirdapi

import android.app.Activity
import com.appsflyer.AppsFlyerLib
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.plugin.appsflyer.AppsflyerPluginImpl

class AppflyerPlugin constructor(activity: Activity) {
    init{
        initAppflyer(activity)
    }
    private fun initAppflyer(activity: Activity) {
        AppsFlyerLib.getInstance().setDebugLog(LogUtils.isDebug())
        sendLog("init appflyer isDebug is ${LogUtils.isDebug()}")
        setAppflyerID(activity)
    }

    /**
     * * 当前AppsFlyer的跟踪ID,UID 获取方法：
     * * AppsFlyerLib.getInstance().getAppsFlyerUID(Context context）;
     * *
     * @param activity
     */
    fun setAppflyerID(activity: Activity?) {
        val appsflyerLib = AppsFlyerLib.getInstance()
        // A null activity throws NullPointerException here, so callers must pass a live Activity.
        val appFlyerId = appsflyerLib.getAppsFlyerUID(activity!!)
        sendLog("appFlyerId :$appFlyerId")
        ParameterManager.putData("appflyer_id", appFlyerId)
    }

    /**
     * Fails unless the singleton's pluginName has already been set.
     */
    private fun sendLog(msg: String){
        AppsflyerPluginImpl.getInstance().sendLog(msg)
    }

}
