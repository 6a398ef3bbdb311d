/*
 * Each warning or report event becomes a flat map of named fields, and one private send adds
 * client and game info and posts the result as JSON to the log address. The address is looked up
 * on every send, so setting or removing it at runtime affects the next event. With no address the
 * event is only logged locally and dropped, not queued. Post results are only logged, and the
 * callFunc family does nothing because the module offers no game functions.
 */
package com.dh.usdk.module.ulog

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.ApiException
import com.dh.ulibrary.common.utils.HttpHelper
import com.dh.ulibrary.common.utils.IHttpCallback
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.ulibrary.model.ulog.IULogClient
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.DeviceInfoUtils

/**
 * The SDK's own log client: LifecycleManager makes it ULogClient.client at init, and it posts each
 * warning and report event to the log server at the URL config "ulog_addr". It offers the game no
 * functions.
 */
class UlogModule : BaseModule(), IULogClient {

    override fun sendWarningEvent(tag: String, funcName: String, code: String, data: String) {
        send(mapOf("tag" to tag, "func_name" to funcName, "code" to code, "data" to data))
    }

    override fun sendReportEvent(eventType: String, eventName: String, eventCode: String, json: String) {
        send(mapOf("event_type" to eventType, "event_name" to eventName, "event_code" to eventCode, "event_info" to json))
    }

    private fun send(event: Map<String, Any>) {
        val url = UsdkInfoManager.instance.getUrlConfigUrl("ulog_addr")
        if (url == null) {
            LogUtils.w("ulog_addr is not set, not sent: $event")
            return
        }
        val context = UsdkInfoManager.instance.activity
        // Map plus lets the right side win, so an event field named client_info or game_info would
        // be replaced here.
        val body = event + mapOf("client_info" to DeviceInfoUtils.getClientInfo(context), "game_info" to DeviceInfoUtils.getGameInfo(context))
        HttpHelper.post(url, null, body, object : IHttpCallback<String> {
            override fun onSuccess(data: String) = LogUtils.d("ulog sent: $data")

            override fun onFailed(apiException: ApiException) = LogUtils.w("ulog failed: ${apiException.code} ${apiException.message}")
        })
    }

    override fun callFunc(funcName: String?, params: String?): String = ""

    override fun callFuncWithCallback(funcName: String?, params: String?) {}

    override fun uploadPlugin(pluginName: String, pluginId: String) {}

    override fun callInternalFuncName(funcName: String, params: String): String = ""

    override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?) {}

    companion object {
        /**
         * The shared instance, which HttpPayTest checks by identity against ULogClient.client
         * after init.
         */
        @JvmStatic
        val instance = UlogModule()
    }
}
