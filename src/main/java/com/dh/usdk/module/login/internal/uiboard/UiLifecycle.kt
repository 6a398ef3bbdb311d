/*
 * A singleton holding login board state that LoginCallback reads and resets. thirdBind raises
 * isBinding and shows loading. The next login success or failure reported through LoginCallback is
 * named thirdBind, then loadingClose lowers isBinding and hides the dialog.
 */
package com.dh.usdk.module.login.internal.uiboard

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.view.LoadingHelper
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.module.login.LoginModule
import com.dh.usdk.module.login.internal.LoginCallback
import com.dh.usdk.module.login.internal.interfaces.module.ILoginTemplate
import org.json.JSONException
import org.json.JSONObject

/**
 * The login board's state: the default login plugin, account binding and the loading dialog.
 * The sign-in screens themselves belong to the plugins.
 */
class UiLifecycle private constructor() {
    /**
     * Read through on every access, so it always follows whatever LoginModule holds at that
     * moment.
     */
    val loginPlugin: ILoginTemplate?
        get() = LoginModule.instance.loginPlugin

    /** "true" when the logged-in account still has to be bound to a third-party account. */
    var isAccountNeedBind = "false"

    /** True while a third-party bind is under way. */
    var isBinding = false

    fun thirdBind(params: String?) {
        LogUtils.d("thirdBind $params")
        // Set first, so that a failure reported below is already named thirdBind.
        isBinding = true
        loadingStart()
        // Null or malformed params and a missing key all give an empty loginType.
        val loginType = try { JSONObject(params ?: "").optString("loginType") } catch (e: JSONException) { "" }
        if (LoginModule.instance.isLoginMethodExist(loginType)) {
            // The typed login path makes that plugin current and hands it the params without loginType.
            LoginModule.instance.callFuncWithCallback("login", params)
        } else {
            // loginFailed sees isBinding, reports the failure under thirdBind, and closes the
            // loading dialog opened just above.
            LoginCallback.loginFailed(-100, "do not find plugin")
        }
    }

    fun loginStartUI() {
        // Prefers the current login plugin and falls back to the default one.
        LogUtils.d("login started with ${LoginModule.instance.currentLoginPlugin ?: loginPlugin}")
    }

    fun loadingStart() {
        // Uses the activity held by UsdkInfoManager; a second start while loading is already
        // showing is ignored by LoadingHelper.
        LoadingHelper.show(UsdkInfoManager.instance.activity)
    }

    fun loadingClose(msg: String) {
        LogUtils.d("loading close $msg")
        // Every close ends any bind in progress, whichever result triggered it.
        isBinding = false
        LoadingHelper.hide()
    }

    companion object {
        private val instance = UiLifecycle()

        @JvmStatic
        fun getInstance(): UiLifecycle = instance
    }
}
