/*
 * Runs the AppsFlyer SDK for the event module: one shared instance, which registers itself with
 * LifecycleManager when built. init starts AppsFlyer with a listener that only logs attribution
 * results, then creates AppflyerPlugin. Each eventDataUpLoad call parses eventInfo into the shared
 * fields, sends a logEvent for qualifying types, then clears those fields, so calls must not
 * overlap. setPluginName must run before anything that logs, because sendLog reads the lateinit
 * pluginName.
 */
package com.dh.usdk.plugin.appsflyer

import android.app.Activity
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.common.utils.MetaDataUtils
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.dh.usdk.module.event.internal.interfaces.module.IEventTemplate
import com.dh.usdk.core.internal.utils.ULogUtils
import com.dh.usdk.plugin.appsflyer.thirdapi.AppflyerPlugin
import org.json.JSONException
import org.json.JSONObject

class AppsflyerPluginImpl : LifecycleObserver(), IEventTemplate {
    companion object {
        /**
         * Holder.holder is built the first time Holder is touched, so every getInstance call
         * returns that same object.
         */
        private val instance: AppsflyerPluginImpl = Holder.holder

        @JvmStatic
        fun getInstance(): AppsflyerPluginImpl {
            return instance
        }
    }

    object Holder {
        val holder: AppsflyerPluginImpl = AppsflyerPluginImpl()
    }

    var appsflyerPlugin: AppflyerPlugin? = null
    private var mAmount = 0.0
    private var mPrice = 0.0
    /**
     * If it is read before setPluginName, Kotlin throws UninitializedPropertyAccessException;
     * setOaid, eventDataUpLoad and the AppflyerPlugin constructor all read it through sendLog.
     */
    private lateinit var pluginName: String
    private var mCurrency: String = ""
    private var params: String = ""

    init {
        LifecycleManager.instance.registerObserver(this)
    }

    fun getPluginName(): String {
        return pluginName
    }


    /**
     * Reads the dev key through MetaDataUtils under appflyer_key, which is logged as-is and not
     * checked, and initialises and starts AppsFlyer against UsdkInfoManager's activity.
     */
    override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
        //appflyer onAppOpenAttrubution回调接收安装数据.
        val devKey = MetaDataUtils.getValue(
            UsdkInfoManager.instance.activity,
            "appflyer_key"
        )
        LogUtils.d("appflyer_key $devKey")
        val conversionListener: AppsFlyerConversionListener =
            object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                    for (attrName in conversionData.keys) {
                        LogUtils.d("LOG_TAG", "attribute: " + attrName + " = "
                                + conversionData[attrName])
                    }
                }

                override fun onConversionDataFail(errorMessage: String) {
                    LogUtils.d("LOG_TAG", "error getting conversion data: $errorMessage")
                }

                override fun onAppOpenAttribution(attributionData: Map<String, String>) {
                    for (attrName in attributionData.keys) {
                        LogUtils.d("LOG_TAG", "attribute: " + attrName + " = "
                                + attributionData[attrName])
                    }
                }

                override fun onAttributionFailure(errorMessage: String) {
                    LogUtils.d("LOG_TAG", "error onAttributionFailure : $errorMessage")

                }
            }

        // The SDK must be initialised with the key and listener before start is called.
        AppsFlyerLib.getInstance().init(
            devKey,
            conversionListener,
            UsdkInfoManager.instance.activity
        )
        AppsFlyerLib.getInstance().start(UsdkInfoManager.instance.activity)
        // getActivity reads gameActivity, not the activity used above, and throws if it is unset;
        // the constructor also logs, so pluginName must already be set.
        appsflyerPlugin = AppflyerPlugin(getActivity())
        // super.init is reached only if no earlier step threw; the success and failed callbacks go
        // straight to it.
        super.init(success, failed)
    }

    /**
     * The OAID is read from the "params" entry; a missing entry or a non-String value is skipped
     * without logging or calling AppsFlyer.
     */
    fun setOaid(params: HashMap<String, Any>) {
        val oaid = params["params"]
        if (oaid is String) {
            val msg = "appsflyer set oaid $oaid"
            LogUtils.d(msg)
            sendLog(msg)
            AppsFlyerLib.getInstance().setOaidData(oaid)
        }
    }

    /**
     * Example: type 201, key "purchase", eventInfo {"params":"{\"a\":1}"} logs purchase with
     * {a=1}. Other types, or a null or empty key, send nothing but are still logged.
     */
    override fun eventDataUpLoad(eventType: Int, key: String?, eventInfo: String?) {
        LogUtils.d("UDataAdapter eventDataUpLoad:$eventType")
        LogUtils.d("UDataAdapter eventDataUpLoad: key=$key eventInfo=$eventInfo")
        sendLog("UDataAdapter eventDataUpLoad: funType is $eventType , key is $key , eventInfo is $eventInfo")
        parsingEventData(eventInfo)
        if ((eventType == 201 || eventType == 204) && key != null && key.isNotEmpty()) {
            LogUtils.d("UDataAdapter eventDataUpLoad:$eventType")
            // If eventInfo had no params entry, params is still empty from the last clear, so the
            // event goes out with an empty map.
            val eventData = simpleJsonToMap(params)
            event(getActivity(), key, eventData)
        }
        // Runs after either branch, so values parsed for one call cannot carry into the next call
        // on the shared instance.
        clearEventData()
    }

    private fun clearEventData() {
        params = ""
        mAmount = 0.0
        mPrice = 0.0
        mCurrency = ""
    }

    /**
     * 自定义事件 eventName
     *
     * @param eventName appflyer 上对应名字
     * @param eventValue event的值
     */
    private fun event(activity: Activity, eventName: String, eventValue: Map<String, Any>) {
        LogUtils.i("appflyer:event eventName:$eventName")
        sendLog("appflyer event name is $eventName , value is $eventValue")
        AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValue)
    }
    /**
     * Copies only top-level keys; nested objects and arrays stay as JSONObject or JSONArray
     * values. Null, empty or malformed input gives an empty map.
     */
    private fun simpleJsonToMap(json: String?): Map<String, Any> {
        val simpleData: MutableMap<String, Any> = HashMap()
        if (json == null || json.isEmpty()) {
            return simpleData
        }
        try {
            val jsonObject = JSONObject(json)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                simpleData[key] = jsonObject[key]
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return simpleData
    }
    /**
     * A key that is absent, or a number that does not parse, leaves that field unchanged;
     * malformed JSON leaves all four fields as they were.
     */
    private fun parsingEventData(eventInfo: String?) {
        if (eventInfo == null || eventInfo.isEmpty()) {
            return
        }
        try {
            val jsonObject = JSONObject(eventInfo)
            if (jsonObject.has("amount")) {
                try {
                    mAmount = jsonObject.getString("amount").toDouble()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (jsonObject.has("price")) {
                try {
                    // price arrives in hundredths, so "1999" becomes 19.99.
                    mPrice = jsonObject.getString("price").toDouble() / 100
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            if (jsonObject.has("currency")) {
                mCurrency = jsonObject.getString("currency")
            }
            if (jsonObject.has("params")) {
                // getString also returns a nested object as text, which simpleJsonToMap re-parses
                // later.
                params = jsonObject.getString("params")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    override fun setPluginName(pluginName: String) {
        this.pluginName = pluginName
    }
    /**
     * Throws NullPointerException when gameActivity or the Activity it refers to is null.
     */
    private fun getActivity() : Activity {
        return UsdkInfoManager.instance.gameActivity?.get()!!
    }
    /**
     * Public so that AppflyerPlugin can log under this plugin's name.
     */
    fun sendLog(msg: String){
        ULogUtils.sendLog(pluginName, this, msg)
    }

    override fun getChannelVersion(): String {
        return "6.2.3"
    }

    override fun getPluginVersion(): String {
        return "1.1.6"
    }

}
