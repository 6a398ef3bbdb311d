/*
 * Keeps a registry of event plugins and routes calls and event data to them by name.
 * `uploadPlugin` loads each plugin through `UsdkClassLoader` and stores it under its registration
 * name. `callFunc` sends a function call to the first plugin listed in the params' "plugins" array
 * and returns that plugin's string result. `callFuncWithCallback` sends an event's type, key and
 * value to each listed plugin, or to all of them when the list is empty, and sends "setOaid" to
 * every plugin. `callInternalFuncName` reuses that same path.
 */
package com.dh.usdk.module.event

import android.text.TextUtils
import com.dh.ulibrary.common.utils.json2MapSafety
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.event.internal.interfaces.module.IEventTemplate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EventModule : BaseModule() {


    /**
     * A null result from `invokePlugin` registers nothing; uploading the same name again replaces
     * the earlier entry.
     */
    override fun uploadPlugin(pluginName: String, pluginId: String) {
        val plugin = UsdkClassLoader.invokePlugin(pluginName) as IEventTemplate?

        plugin?.let {
            it.setPluginName(pluginName)
            plugins[pluginName] = it
        }
    }


    /**
     * Insertion order is kept, so broadcasts reach plugins in the order they were uploaded.
     */
    private val plugins: MutableMap<String, IEventTemplate> = LinkedHashMap()


    override fun callFunc(funcName: String?, params: String?): String {
        var plugin: IEventTemplate? = null
        var retValue = ""
        // Only the first entry of "plugins" is used here; any further names are ignored.
        val arr = JSONObject(params).optJSONArray("plugins")
        if (null != arr && arr.length() > 0) {
            val name: String = arr.optString(0)
            // plugins may be registered under the bare name or with an "event" prefix
            plugin = plugins[name] ?: plugins["event${name.capitalize(Locale.ROOT)}"]
            // When the conversion yields null or an empty map, the raw string is wrapped under
            // "params" instead. For example, "{}" becomes {"params": "{}"}.
            var map: Map<String, Any?>? = if (params == null) null else params.json2MapSafety()
            if (map == null || map.isEmpty()) {
                map = hashMapOf("params" to params)
            }

            if (plugin != null && !TextUtils.isEmpty(funcName)) {
                // Returns "" when no plugin matched, `funcName` is empty, or the invocation gives
                // null.
                retValue = UsdkClassLoader.invokeFuncByObj<String>(plugin, funcName!!, map) ?: ""
            }
        }
        return retValue
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        if (TextUtils.isEmpty(params)) {
            LogUtils.e("event params is empty")
            return
        }
        // "setOaid" skips JSON parsing, and every registered plugin gets the raw params under
        // "params".
        if (funcName == "setOaid") {
            for (entry in plugins.entries) {
                UsdkClassLoader.invokeFuncByObj<Any>(entry.value, "setOaid", hashMapOf("params" to params))
            }
        } else {
            try {
                val json = JSONObject(params)
                // Missing keys default to 0 for `type` and "" for `event_key` and `event_value`.
                val type: Int = json.optInt("type")
                val key: String = json.optString("event_key")
                val value: String = json.optString("event_value")
                val pluginNames: JSONArray? = json.optJSONArray("plugins")
                // Without a "plugins" key, the event is sent nowhere.
                if (null != pluginNames) {
                    // an empty plugin list means the event goes to every plugin
                    if (pluginNames.length() == 0) {
                        for (entry in plugins.entries) {
                            entry.value.eventDataUpLoad(type, key, value)
                        }
                    }
                    for (i in 0 until pluginNames.length()) {
                        // Lookup tries three keys in order; for "abc" these are "abc", "eventAbc",
                        // then "event_abc". A name that matches none is skipped, and a name listed
                        // twice uploads the event twice.
                        val name: String = pluginNames.optString(i)
                        (plugins[name] ?: plugins["event${name.capitalize(Locale.ROOT)}"]
                        ?: plugins["event_${name}"])?.eventDataUpLoad(type, key, value)
                    }
                }
            } catch (e: JSONException) {
                LogUtils.e("event params error", e)
            }
        }
    }


    /**
     * 在SDK内部调用，属于内部接口
     * */
    override fun callInternalFuncName(funcName: String, params: String): String {
        // Internal calls always return "", whatever the plugin does.
        callFuncWithCallback(funcName, params)
        return ""
    }

    override fun callInternalFuncNameWithCallback(
        funcName: String,
        params: String,
        callback: IInternalCallback
    ) {

    }


    /**
     * Single shared instance, created through the private `Holder` object.
     */
    companion object {
        @JvmStatic
        val instance: EventModule = Holder.holder
    }

    private object Holder {
        val holder: EventModule = EventModule()
    }

}
