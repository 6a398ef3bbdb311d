/*
 * Routes ad requests from the host to a loaded ad plugin. uploadPlugin loads a plugin by name
 * through UsdkClassLoader, gives it its name and stores it in adPlugins, but only a plugin named
 * "admob" becomes the active one in mPluginName. callFuncWithCallback checks that params parses as
 * JSON, then forwards showAd, addAd, hideAd or deleteAd to the active plugin. The synchronous and
 * internal entry points return "" or do nothing. One shared instance is exposed through a holder
 * object.
 */
package com.dh.usdk.module.advertising

import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.advertising.interfaces.IAdvertisingTemplate
import com.dh.usdk.module.advertising.internal.constants.FuncName
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class AdvertisingModule : BaseModule() {

    @Volatile
    private var isInit = false

    override fun uploadPlugin(pluginName: String, pluginId: String) {
        // A null result is skipped by the let below; a non-null object that is not an
        // IAdvertisingTemplate makes this cast throw ClassCastException.
        val adPlugin = UsdkClassLoader.invokePlugin(pluginName) as IAdvertisingTemplate?
        adPlugin?.let { plugin ->
            if (pluginName == "admob") {
                // 仅 admob 作为当前使用的广告插件
                mPluginName = pluginName
            }
            plugin.setPluginName(pluginName)

            // Uploading the same name again replaces the earlier plugin.
            adPlugins[pluginName] = plugin
        }
    }

    private val adPlugins = mutableMapOf<String, IAdvertisingTemplate>()

    private var mPluginName = ""

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        // Null params returns before funcName is looked at.
        if (params == null) {
            return
        }
        // 参数必须是合法的 JSON，否则抛出异常
        JSONObject(params)
        if (funcName == null) {
            return
        }

        when (funcName) {
            FuncName.SHOW_AD -> {
                // If the active key has no stored plugin, every branch does nothing; an unknown
                // funcName also does nothing.
                adPlugins[mPluginName]?.showAd(params)
            }

            FuncName.ADD_AD -> {
                adPlugins[mPluginName]?.addAd(params)
            }

            FuncName.HIDE_AD -> {
                adPlugins[mPluginName]?.hideAd(params)
            }

            FuncName.DELETE_AD -> {
                adPlugins[mPluginName]?.deleteAd(params)
            }
        }
    }

    override fun callFunc(funcName: String?, params: String?): String {
        return ""
    }

    override fun callInternalFuncName(funcName: String, params: String): String {
        return ""
    }

    override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?) {

    }

    /**
     * The holder object is initialized on first access, so the module is created when instance is
     * first read.
     */
    private object Holder {
        val holder = AdvertisingModule()
    }

    companion object {
        @JvmStatic
        val instance = Holder.holder
    }

}
