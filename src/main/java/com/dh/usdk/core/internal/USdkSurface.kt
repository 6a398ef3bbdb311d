/*
 * Acts as a process-wide entry point that turns string calls and lifecycle events into work for
 * named modules. attachBaseContext fills the modules map from the asset channel config through
 * class loading. init merges JSON settings into UsdkInfoManager and gives LifecycleManager a
 * lambda that reads this map, plus a callback that installs the ULogClient client. Calls named
 * like module_func are split, routed to the matching module and answered either directly or
 * through a callback, and every lifecycle method is passed straight to LifecycleManager. Role and
 * URL JSON is merged into shared maps that persist across calls, and a copy is passed on.
 */
package com.dh.usdk.core.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.text.TextUtils
import android.view.KeyEvent
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.lineToHump
import com.dh.ulibrary.common.utils.CommonUtil
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.ParameterUtil
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.interfaces.lifecycle.IActivityLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.IAppLifecycle
import com.dh.usdk.core.internal.interfaces.module.IBaseFunc
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class USdkSurface : IAppLifecycle, IActivityLifecycle, IBaseFunc {

    /**
     * Keyed by the module name from the config and filled by loadModuleFromConfig, so these keys
     * must match the prefix used in call names.
     */
    val modules = mutableMapOf<String, BaseModule>()

    companion object {

        const val USDK_SYSTEM = "usdk_System"
        const val FUNC_NAME_REGEX = "_"
        // Keys of the map returned by getModuleAndFuncName; a missing key marks a malformed call
        // name.
        const val MODULE_NAME = "module_name"
        const val FUNC_NAME = "func_name"

        @JvmStatic
        val instance = Holder.holder
    }

    private object Holder {
        val holder = USdkSurface()
    }

    /**
     * Copies every top-level JSON key into the shared init configs; if the text does not parse,
     * nothing is copied, but LifecycleManager is still initialized.
     */
    fun init(params: String) {
        val configs = UsdkInfoManager.instance.initConfigs
        try {
            val obj = JSONObject(params)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                configs[key] = obj[key]
            }
        } catch (e: JSONException) {
            LogUtils.e("init json error", e)
        }
        // The module map is supplied as a lambda, so LifecycleManager reads its current contents
        // rather than a snapshot. Whatever LifecycleManager passes to the second lambda becomes
        // ULogClient.client, which replays the warnings cached until then.
        LifecycleManager.instance.init(modules = { instance.modules }) { ULogClient.client = it }
    }

    /**
     * Unlike init, a parse failure skips LifecycleManager.updateInitData. Because the whole body
     * sits in one try, an exception from that call is logged rather than propagated.
     */
    fun updateInitData(params: String) {
        try {
            val obj = JSONObject(params)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val any = obj.opt(key) ?: continue
                UsdkInfoManager.instance.initConfigs[key] = any
            }
            LifecycleManager.instance.updateInitData()
        } catch (e: Exception) {
            LogUtils.e("updateInitData error", e)
        }
    }

    /**
     * A null name returns an empty string without reaching the router, while callFuncWithCallback
     * ignores a null name silently.
     */
    override fun callFunc(funcName: String?, params: String?): String? {
        if (funcName == null) {
            return ""
        }
        return callFuncInternal(funcName, params, CallFuncType.CALL_FUNC)
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        funcName?.run {
            callFuncInternal(funcName, params, CallFuncType.CALL_FUNC_WITH_CALLBACK)
        }
    }

    enum class CallFuncType {
        CALL_FUNC,
        CALL_FUNC_WITH_CALLBACK,
    }

    /**
     * Example: lifecycle_init resolves to module lifecycle and function init, converted by
     * lineToHump. A malformed name only logs and returns an empty string. An unknown module also
     * reports code -100 to ListenerNotifier. The callback variant returns an empty string and
     * leaves the answer to the module.
     */
    private fun callFuncInternal(funcName: String, params: String?, callFuncType: CallFuncType): String? {
        val mapModuleFuncName = getModuleAndFuncName(funcName)
        val moduleName = mapModuleFuncName[MODULE_NAME]
        if (!mapModuleFuncName.containsKey(MODULE_NAME) || !mapModuleFuncName.containsKey(FUNC_NAME)) {
            LogUtils.e("funcName $funcName error")
            return ""
        }
        if (!modules.containsKey(moduleName)) {
            ListenerNotifier.getInstance().funcFinished(funcName, -100, "func $funcName does not support")
            LogUtils.w("do not contain module $moduleName")
            return ""
        }
        return when (callFuncType) {
            CallFuncType.CALL_FUNC -> modules[moduleName]?.callFunc(mapModuleFuncName[FUNC_NAME], params)
            CallFuncType.CALL_FUNC_WITH_CALLBACK -> {
                modules[moduleName]?.callFuncWithCallback(mapModuleFuncName[FUNC_NAME], params)
                ""
            }
        }
    }

    /**
     *  example: callName ==> lifecycle_init
     *  return moduleName = lifecycle, funcName = init
     */
    private fun getModuleAndFuncName(funcName: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // An empty map is the failure signal; callFuncInternal checks for both keys instead of
        // catching an exception.
        if (!funcName.contains("_")) {
            LogUtils.e("funcName $funcName does not contain _")
            return map
        }
        if (funcName.startsWith("_") or funcName.endsWith("_")) {
            LogUtils.e("funcName $funcName can not start with _ or end with _")
            return map
        }
        // With the limit of 2, the split happens only at the first underscore, so pay_get_order
        // yields module pay and the remainder get_order for lineToHump. The start and end checks
        // above ensure both parts are non-empty.
        val split = funcName.split("_", limit = 2)
        map[MODULE_NAME] = split[0]
        map[FUNC_NAME] = split[1].lineToHump()
        return map
    }

    /**
     * Reads the channel config from assets and creates each listed module once, looked up by its
     * key with the first letter lowercased, so Pay is loaded as pay. A missing config also sends a
     * high event, and an empty ch_pack_name stops the method before any module is loaded.
     */
    private fun loadModuleFromConfig(context: Context) {
        ParameterUtil.loadAssetsData(context)
        val assetsData = ParameterManager.getInstance().assetsData
        if (assetsData == null) {
            LogUtils.e("do not find dhu_plugin${File.separator}dhu_channel.json")
            ULogClient.sendHighEvent(USDK_SYSTEM, "loadModuleFromConfig", "load failed")
            return
        }
        if (CommonUtil.isNullOrEmpty(ParameterManager.getInstance().assetsData.chPackName)) {
            LogUtils.e("do not fin ch_pack_name in dhu_plugin${File.separator}dhu_channel.json")
            return
        }
        assetsData.modules?.forEach modules@{ (key, list) ->
            if (!modules.containsKey(key)) {
                // A module the class loader cannot produce is skipped together with its plugins,
                // and later keys are still processed.
                val module = UsdkClassLoader.invokeModules(key.decapitalize(Locale.ROOT)) ?: return@modules
                modules[key] = module
                // 存入module的名字
                module.moduleName = key
            }
            // Also reached for modules that were already registered, so plugins listed for an
            // existing module are uploaded to it as well.
            val module = modules[key] ?: return@modules
            val plugins = list ?: return@modules
            plugins.forEach { entity ->
                module.uploadPlugin(entity.pluginName, entity.pluginId)
            }
        }
    }

    /**
     * Modules are loaded before LifecycleManager receives the context, so the map is filled by the
     * time the context is passed on.
     */
    override fun attachBaseContext(context: Context) {
        LogUtils.init(context)
        loadModuleFromConfig(context)
        LifecycleManager.instance.attachBaseContext(context)
    }

    override fun appOnCreate(application: Application) {
        LifecycleManager.instance.appOnCreate(application)
    }

    override fun onConfigurationChanged(context: Context?, newConfig: Configuration?) {
        LifecycleManager.instance.onConfigurationChanged(context, newConfig)
    }

    override fun onTerminate(context: Context?) {
        LifecycleManager.instance.onTerminate(context)
    }

    override fun onCreate(activity: Activity) {
        // Held weakly, so this singleton does not keep a destroyed activity reachable.
        UsdkInfoManager.instance.gameActivity = WeakReference(activity)
        // DownloadManager works only on Chrome OS and reads this flag.
        val packageManager = activity.packageManager
        ParameterManager.putData("is_chrome_os", packageManager.hasSystemFeature("org.chromium.arc")
                || packageManager.hasSystemFeature("org.chromium.arc.device_management"))
        LifecycleManager.instance.onCreate(activity)
    }

    override fun onDestroy() {
        LifecycleManager.instance.onDestroy()
    }

    override fun onPause() {
        LifecycleManager.instance.onPause()
    }

    override fun onStart() {
        LifecycleManager.instance.onStart()
    }

    override fun onRestart() {
        LifecycleManager.instance.onRestart()
    }

    override fun onResume() {
        LifecycleManager.instance.onResume()
    }

    override fun onStop() {
        LifecycleManager.instance.onStop()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return LifecycleManager.instance.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        LifecycleManager.instance.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LifecycleManager.instance.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        LifecycleManager.instance.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        LifecycleManager.instance.onBackPressed()
    }

    fun setConfigUrl(urls: String) {
        val params = createConfigUrls(urls)
        LifecycleManager.instance.setConfigUrl(params)
    }

    fun createRole(role: String) {
        val info = createRoleInfo(role)
        LifecycleManager.instance.createRole(info)
    }

    fun enterGame(role: String) {
        val info = createRoleInfo(role)
        LifecycleManager.instance.enterGame(info)
    }

    fun levelUp(role: String) {
        val info = createRoleInfo(role)
        LifecycleManager.instance.levelUp(info)
    }

    /**
     * Merges the JSON into the shared role map, so keys persist across calls: after createRole
     * with id 1 and lv 1, levelUp with lv 2 passes id 1 and lv 2. The copy returned is not changed
     * by later merges, and text that does not parse returns a copy of the map unchanged.
     */
    private fun createRoleInfo(info: String): Map<String, Any> {
        val roleInfo = UsdkInfoManager.instance.roleInfo
        try {
            val obj = JSONObject(info)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value: Any = obj.opt(key) ?: continue

                roleInfo[key] = value
            }
        } catch (e: JSONException) {
            LogUtils.e("role info error", e)
        }
        return HashMap(roleInfo)
    }

    /**
     * Uses the same merge-and-copy scheme as createRoleInfo, applied to the shared URL configs.
     */
    private fun createConfigUrls(info: String): Map<String, Any> {
        val urlConfigs = UsdkInfoManager.instance.urlConfigs
        try {
            val obj = JSONObject(info)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value: Any = obj.opt(key) ?: continue

                urlConfigs[key] = value
            }
        } catch (e: JSONException) {
            LogUtils.e("role info error", e)
        }
        return HashMap(urlConfigs)
    }


    /**
     * Returns null when no module is registered under that name.
     */
    fun callInternalFuncName(moduleName: String, funcName: String, params: String): String? {
        val realModule = modules[moduleName] ?: return null
        return realModule.callInternalFuncName(funcName, params)
    }

    /**
     * An empty module name sends the call, with the same callback, to every registered module. An
     * unknown name returns without invoking the callback.
     */
    fun callInternalFuncNameWithCallback(moduleName: String = "", funcName: String, params: String = "", callback: IInternalCallback?) {
        if (TextUtils.isEmpty(moduleName)) {
            modules.forEach {
                it.value.callInternalFuncNameWithCallback(funcName, params, callback)
            }
            return
        }
        val realModule = modules[moduleName] ?: return
        realModule.callInternalFuncNameWithCallback(funcName, params, callback)
    }
}
