/*
 * Routes log events to an IULogClient that is set at runtime, and holds back warning events that
 * arrive before one is set. sendWarningEvent forwards to the client when one is present. Otherwise
 * it stores the fields as a map in cacheData under WARNING. Assigning client replays each cached
 * entry through the matching send method and then empties the cache. The low, mid and high senders
 * have empty bodies, so they neither forward nor cache, and sendReportEvent drops events while no
 * client is set.
 */
package com.dh.ulibrary.model.ulog

import com.dh.ulibrary.internal.log.LogUtils
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object ULogClient {

    private const val TAG = "tag"
    private const val FUNC = "func"
    private const val DATA = "data"
    private const val CODE = "code"

    /**
     * Pending events grouped by type; only the warning path writes here, and the client setter
     * drains it.
     */
    private val cacheData = ConcurrentHashMap<ULogEventType, MutableList<Map<String, String>>>()

    /**
     * Builds the map that the setter reads back; all four keys are always set, with code left
     * empty when the caller omits it.
     */
    private fun createCache(tag: String, funcName: String, data: String, code: String = ""): Map<String, String> {
        val map = HashMap<String, String>()
        map[TAG] = tag
        map[FUNC] = funcName
        map[DATA] = data
        map[CODE] = code
        return map
    }

    @JvmStatic
    fun sendLowEvent(tag: String, funcName: String, data: String) {
        // Intentionally does nothing.
    }

    @JvmStatic
    fun sendMidEvent(tag: String, funcName: String, data: String) {
        // Intentionally does nothing.
    }

    @JvmStatic
    fun sendHighEvent(tag: String, funcName: String, data: String) {
        // Intentionally does nothing.
    }

    @JvmStatic
    fun sendWarningEvent(tag: String, funcName: String, code: String, data: String) {
        if (client == null) {
            LogUtils.d("cache warning event:tag is $tag , funcName is $funcName , code is $code , data is $data")
            cacheData.putIfAbsent(ULogEventType.WARNING, mutableListOf())
            cacheData[ULogEventType.WARNING]?.add(createCache(tag, funcName, data, code))
            return
        }
        LogUtils.d("sendWarningEvent:tag is $tag , funcName is $funcName , code is $code , data is $data")
        client?.sendWarningEvent(tag, funcName, code, data)
    }

    @JvmStatic
    fun sendReportEvent(eventType: String, eventName: String, eventCode: String, json: String) {
        LogUtils.d("sendReportEvent: eventType=$eventType,eventName=$eventName,eventCode=$eventCode,event_info=$json")
        client?.sendReportEvent(eventType, eventName, eventCode, json)
    }

    @JvmStatic
    var client: IULogClient? = null
        set(value) {
            // The field is assigned before the replay so that sendWarningEvent sees the new client
            // and forwards each entry instead of caching it again.
            field = value
            if (cacheData.isNotEmpty()) {
                cacheData.forEach {
                    it.value.forEach { map ->
                        if (!map.containsKey(TAG) || !map.containsKey(DATA) || !map.containsKey(FUNC)) {
                            // Skips only this entry and continues with the rest of the list;
                            // entries built by createCache always pass this check.
                            return@forEach
                        }
                        when (it.key) {
                            ULogEventType.LOW -> sendLowEvent(map.getValue(TAG), map.getValue(FUNC), map.getValue(DATA))
                            ULogEventType.MID -> sendMidEvent(map.getValue(TAG), map.getValue(FUNC), map.getValue(DATA))
                            ULogEventType.HIGH -> sendHighEvent(map.getValue(TAG), map.getValue(FUNC), map.getValue(DATA))
                            ULogEventType.WARNING -> sendWarningEvent(map.getValue(TAG), map.getValue(FUNC), map.getValue(CODE), map.getValue(DATA))
                        }
                    }
                }
            }
            cacheData.clear()
        }
}
