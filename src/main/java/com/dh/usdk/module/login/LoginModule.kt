/*
 * Manages login plugins and routes login, logout, exit and other calls to them. `uploadPlugin`
 * puts plugins that report `isLoginByType` into a map keyed by name; any other plugin becomes the
 * default `loginPlugin`, and the last one registered replaces earlier ones. A "login" call with a
 * `loginType` picks the matching typed plugin and records it as `currentLoginPlugin`. Later logout
 * and generic calls go to that recorded plugin. `callFunc` first answers a few queries from
 * `UiLifecycle` or the default plugin, then routes by `loginType`, then to the current plugin,
 * then to all typed plugins and the default one. `callFuncWithCallback` handles login, logout,
 * third-party binding, the exit dialog and process exit, and passes any other name to `callFunc`.
 */
package com.dh.usdk.module.login

import android.app.Dialog
import android.text.TextUtils
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.json2MapSafety
import com.dh.ulibrary.common.utils.getResString
import com.dh.ulibrary.common.view.BaseDialog
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.utils.UsdkClassLoader
import com.dh.usdk.module.login.internal.LoginCallback
import com.dh.usdk.module.login.internal.interfaces.module.ILoginTemplate
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle
import kotlin.system.exitProcess
import org.json.JSONException
import org.json.JSONObject

class LoginModule : BaseModule() {

    /**
     * Typed plugins keyed by their registration name; insertion order sets the broadcast order in
     * `callFunc`.
     */
    private val needLoginTypePlugins: MutableMap<String, ILoginTemplate> = LinkedHashMap()
    /**
     * Set at upload, and the "login" branch may also replace it with the plugin held by
     * `UiLifecycle`.
     */
    var loginPlugin: ILoginTemplate? = null
    var loginPluginName: String? = null
    /**
     * Set only by a "login" call that has params; it stays null until then, and it can be set to
     * null when no plugin was found.
     */
    var currentLoginPlugin: ILoginTemplate? = null

    override fun uploadPlugin(pluginName: String, pluginId: String) {

        val plugin = UsdkClassLoader.invokePlugin(pluginName) as ILoginTemplate?


        plugin?.let {
            it.setPluginName(pluginName)
            // The plugin itself decides which group it joins.
            if (it.isLoginByType()) {
                needLoginTypePlugins[pluginName] = it
            } else {
                loginPlugin = it
                loginPluginName = pluginName
            }
        }
    }


    override fun callFunc(funcName: String?, params: String?): String? {
        if (funcName == null) {
            return ""
        }
        when (funcName) {
            "accountType" -> {
                // "third" is returned when `UiLifecycle` holds no login plugin.
                return if (UiLifecycle.getInstance().loginPlugin == null) {
                    "third"
                } else {
                    UiLifecycle.getInstance().loginPlugin?.accountType
                }
            }
            "accountNeedBind" -> {
                return UiLifecycle.getInstance().isAccountNeedBind
            }
            "hasExitDialog" -> {
                // Answers "true" or "false" as a string, and "false" when there is no default
                // plugin.
                return loginPlugin?.hasExitWindow()?.toString() ?: "false"
            }
        }
        // Params that are not JSON, or null, land in the catch and fall through to the general
        // routing below.
        try {
            val jsonObject = JSONObject(params ?: "")
            val loginType = jsonObject.optString("loginType")
            if (!TextUtils.isEmpty(loginType)) {
                jsonObject.remove("loginType")
                // `loginType` must equal a registration name exactly; an unknown type returns ""
                // without trying the other routes.
                val plugin = needLoginTypePlugins[loginType]
                if (plugin == null) {
                    LogUtils.e("can not find login type $loginType")
                    return ""
                } else {
                    var map: Map<String, Any?>? = if (params == null) null else params.json2MapSafety()
                    if (map == null || map.isEmpty()) {
                        map = hashMapOf("params" to params)
                    }
                    return UsdkClassLoader.invokeFuncByObj(plugin, funcName, map) as String?
                }
            }

        } catch (e: JSONException) {
            LogUtils.d("params is null")
        }
        // Once a plugin has been chosen through "login", it alone receives generic calls.
        currentLoginPlugin?.let {
            var map: Map<String, Any?>? = if (params == null) null else params.json2MapSafety()
            if (map == null || map.isEmpty()) {
                map = hashMapOf("params" to params)
            }
            return UsdkClassLoader.invokeFuncByObj(it, funcName, map) as String?
        }
        // Every typed plugin is called and its result is dropped, then the default plugin's result
        // is returned. With typed A and B and default D, A and B both run and D's value comes
        // back; with no default, the result is "".
        for (entry in needLoginTypePlugins.entries) {
            var map: Map<String, Any?>? = if (params == null) null else params.json2MapSafety()
            if (map == null || map.isEmpty()) {
                map = hashMapOf("params" to params)
            }
            UsdkClassLoader.invokeFuncByObj<Any>(entry.value, funcName, map)
        }
        loginPlugin?.let {
            var map: Map<String, Any?>? = if (params == null) null else params.json2MapSafety()
            if (map == null || map.isEmpty()) {
                map = hashMapOf("params" to params)
            }
            return UsdkClassLoader.invokeFuncByObj(it, funcName, map) as String?
        }
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        LogUtils.d("LoginModule callFuncWithCallback funcName is $funcName, params is $params")
        if (TextUtils.isEmpty(funcName)) {
            LogUtils.e("funcName is null")
            return
        }
        when (funcName) {
            "thirdBind" -> {
                UiLifecycle.getInstance().thirdBind(params)
            }
            "login" -> {
                // Login without params uses the default plugin, or else the one from
                // `UiLifecycle`. `currentLoginPlugin` is left unchanged here. `loginStartUI` runs
                // even when no plugin was found.
                if (TextUtils.isEmpty(params)) {
                    if (loginPlugin != null) {
                        loginPlugin?.login()
                    } else {
                        loginPlugin = UiLifecycle.getInstance().loginPlugin
                        if (findLoginPluginExist(loginPlugin)) loginPlugin?.login()
                    }
                    UiLifecycle.getInstance().loginStartUI()
                } else {
                    try {
                        val jsonObject = JSONObject(params)
                        val loginType = jsonObject.optString("loginType")
                        // The loading indicator starts before the lookup, so an unknown type has
                        // to close it again.
                        UiLifecycle.getInstance().loadingStart()
                        val plugin: ILoginTemplate?
                        if (TextUtils.isEmpty(loginType)) {
                            plugin = UiLifecycle.getInstance().loginPlugin
                            loginPlugin = plugin
                        } else {
                            jsonObject.remove("loginType")
                            plugin = needLoginTypePlugins[loginType]

                            if (plugin == null) {
                                UiLifecycle.getInstance().loadingClose("")
                                LogUtils.e("can not find login type $loginType")
                                return
                            }

                        }

                        // Recorded before the existence check, so that later logout and generic
                        // calls route to this plugin.
                        currentLoginPlugin = plugin

                        if (findLoginPluginExist(plugin)) {
                            // The plugin gets the JSON without `loginType`:
                            // {"loginType":"x","a":1} is passed as {"a":1}.
                            currentLoginPlugin?.login(jsonObject.toString())
                            UiLifecycle.getInstance().loginStartUI()
                            return
                        }
                    } catch (e: JSONException) {
                        LogUtils.e("func $funcName ")
                    }
                }
            }
            "logout" -> {
                currentLoginPlugin?.let {
                    // When the current plugin differs from the `UiLifecycle` plugin and no binding
                    // is in progress, the `UiLifecycle` plugin logs out instead. During binding,
                    // the current plugin itself logs out.
                    if (it != UiLifecycle.getInstance().loginPlugin && !UiLifecycle.getInstance().isBinding) {
                        UiLifecycle.getInstance().loginPlugin?.logout()
                        return
                    }
                    it.logout()
                    return
                }
                LogUtils.w("currentLoginPlugin is null")
                // With no current plugin, logout is reported as successful straight away.
                LoginCallback.logoutSuccess("currentLoginPlugin is null")
            }
            "showExitDialog" -> {
                // A plugin with its own exit window handles exit itself; otherwise a default
                // dialog is shown. With no default plugin, exit succeeds at once.
                loginPlugin?.run {
                    if (!this.hasExitWindow()) {
                        //默认弹窗
                        BaseDialog(UsdkInfoManager.instance.activity).let {
                            // Texts are resource strings looked up by key on the current activity.
                            // Back-key cancel is allowed and the close button is hidden.
                            it.setMessage("dhu_login_exit_content".getResString(UsdkInfoManager.instance.activity))
                            it.setNegative("dhu_login_exit_cancel".getResString(UsdkInfoManager.instance.activity))
                            it.setPositive("dhu_login_exit_ensure".getResString(UsdkInfoManager.instance.activity))
                            it.setTitle("dhu_login_exit_title".getResString(UsdkInfoManager.instance.activity))
                            it.setBackCancelAble(true)
                            it.setShowClose(false)
                            it.setDialogListener(object : BaseDialog.DialogListener {
                                // Cancel, negative and close all report `exitCanceled`; only the
                                // positive button reports `exitSuccess`.
                                override fun onCancel(dialog: Dialog?) {
                                    super.onCancel(dialog)
                                    LoginCallback.exitCanceled("not exit")
                                }

                                override fun onNegative(dialog: Dialog?) {
                                    super.onNegative(dialog)
                                    it.dismiss()
                                    LoginCallback.exitCanceled("not exit")
                                }

                                override fun onPositive(dialog: Dialog?) {
                                    super.onPositive(dialog)
                                    it.dismiss()
                                    LoginCallback.exitSuccess("")
                                }

                                override fun onClose(dialog: Dialog?) {
                                    super.onClose(dialog)
                                    LoginCallback.exitCanceled("not exit")
                                }
                            })
                            it.show()
                        }

                    } else {
                        this.exit()
                    }


                } ?: LoginCallback.exitSuccess("no login plugin")

            }
            "exitSuccess" -> {
                // Finishes the game activity together with the activities below it in the task,
                // then ends the process with status 0, so nothing after this point runs.
                UsdkInfoManager.instance.gameActivity?.get()?.finishAffinity()
                exitProcess(0)
            }
            else -> {
                // Any other name goes to `callFunc`, and its return value is dropped.
                callFunc(funcName, params)
            }
        }
    }

    /**
     * Reports `loginFailed(-100)` on null, so callers only need to check the returned boolean.
     */
    private fun findLoginPluginExist(plugin: ILoginTemplate?): Boolean {
        if (plugin == null) {
            LoginCallback.loginFailed(-100, "do not find plugin")
            return false
        }

        return true
    }


    /**
     * True only for typed plugins; the default plugin's name gives false.
     */
    fun isLoginMethodExist(pluginName: String): Boolean {
        return needLoginTypePlugins[pluginName] != null
    }

    /**
     * Internal calls are not handled here, and the result is always "".
     */
    override fun callInternalFuncName(funcName: String, params: String): String {
        return ""
    }

    override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback) {

    }


    /**
     * Single shared instance, created through the private `Holder` object.
     */
    companion object {

        @JvmStatic
        val instance: LoginModule = Holder.holder
    }


    private object Holder {
        val holder: LoginModule = LoginModule()
    }


}
