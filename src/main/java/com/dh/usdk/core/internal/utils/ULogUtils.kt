/*
 * Routes plugin logs and report events to ULogClient. For logs it adds the name of the function
 * that called sendLog and the plugin's versions.
 */
package com.dh.usdk.core.internal.utils

import com.dh.ulibrary.common.utils.CommonUtil
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.internal.interfaces.module.IPlugin

/**
 * Hands plugin logs and report events to ULogClient.
 */
object ULogUtils {
    @JvmStatic
    fun sendLog(tag: String, plugin: IPlugin, msg: String) {
        // getUpFuncMessage is called directly from here, so its third stack frame is whoever
        // called sendLog. A null version prints as the word null inside the message.
        ULogClient.sendLowEvent(
            tag,
            CommonUtil.getUpFuncMessage(),
            "plugin ${plugin.getPluginVersion()}, channel ${plugin.getChannelVersion()}: $msg"
        )
    }

    @JvmStatic
    fun sendReportEvent(eventType: String, eventName: String, eventCode: String, json: String) {
        ULogClient.sendReportEvent(eventType, eventName, eventCode, json)
    }
}
