/*
 * Collects identifiers into two JSON objects: getClientInfo gathers device, OS and network fields,
 * and getGameInfo gathers advertising and attribution IDs plus app and configuration values. Both
 * read DeviceUtil and the UsdkInfoManager singleton at call time, so entries taken from
 * initConfigs appear only once that map has been filled.
 */
package com.dh.usdk.core.internal.utils

import android.content.Context
import com.dh.ulibrary.UsdkInfoManager
import org.json.JSONObject

/**
 * desc   : 设备信息
 */
object DeviceInfoUtils {

    /**
     * 客户端信息
     */
    fun getClientInfo(context: Context): JSONObject {
        val clientInfo = JSONObject()
        clientInfo.put("imei", DeviceUtil.getIMEI(context))
        val sessionId = UsdkInfoManager.instance.initConfigs["sessionId"]
        // The key is written only when initConfigs holds a sessionId, so it is absent from the
        // object otherwise.
        if (sessionId != null) clientInfo.put("session_id", sessionId)
        clientInfo.put("android_id", DeviceUtil.getAndroidId(context))
        clientInfo.put("dhid", DeviceUtil.getShuMeiDroidHangID())
        clientInfo.put("mac_address", DeviceUtil.getMacAddress(context))
        clientInfo.put("device_model", DeviceUtil.getDeviceModel())
        clientInfo.put("device_name", DeviceUtil.getDeviceName())
        clientInfo.put("os_version", DeviceUtil.getOS())
        clientInfo.put("network_type", DeviceUtil.getNetworkType(context).toString())
        return clientInfo
    }

    /**
     * 游戏信息
     */
    fun getGameInfo(context: Context): JSONObject {
        val gameInfo = JSONObject()
        gameInfo.put("adid", DeviceUtil.getGoogleAdvertisingID(context))
        gameInfo.put("idfv", DeviceUtil.getIDfv())
        gameInfo.put("appsflyer_id", DeviceUtil.getAppflyerID())
        gameInfo.put("advertising_id", DeviceUtil.getAppflyerADID())
        gameInfo.put("device_token", DeviceUtil.getGoogleDeviceToken(context))
        gameInfo.put("reserved_2", DeviceUtil.getOAId())
        gameInfo.put("bundle_id", UsdkInfoManager.instance.usdkId)
        gameInfo.put("app_version", DeviceUtil.getAppVersionName(context))
        gameInfo.put("platform", DeviceUtil.getPlatFrom())
        // In Android's org.json, putting a null value removes the key, so a missing channel or
        // gameCode leaves that field out.
        gameInfo.put("channel", UsdkInfoManager.instance.initConfigs["channel"])
        gameInfo.put("game_cd", UsdkInfoManager.instance.initConfigs["gameCode"])
        return gameInfo
    }

}
