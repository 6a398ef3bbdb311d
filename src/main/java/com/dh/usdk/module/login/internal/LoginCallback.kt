package com.dh.usdk.module.login.internal

import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.utils.UsdkClassLoader.getFullFuncNameByModuleName
import com.dh.usdk.module.login.LoginModule
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle

/**
 * Reports login results through ListenerNotifier under the login module's function names.
 */
object LoginCallback {
    const val CODE_CANCELED = 1

    fun loginSuccess(msg: String) {
        UiLifecycle.getInstance().loadingClose(msg)
        finished("login", 0, msg)
    }

    fun loginFailed(code: Int, msg: String) {
        UiLifecycle.getInstance().loadingClose(msg)
        finished("login", code, msg)
    }

    fun logoutSuccess(msg: String) {
        finished("logout", 0, msg)
    }

    fun exitSuccess(msg: String) {
        finished("showExitDialog", 0, msg)
    }

    fun exitCanceled(msg: String) {
        finished("showExitDialog", CODE_CANCELED, msg)
    }

    private fun finished(funcName: String, code: Int, msg: String) {
        ListenerNotifier.getInstance().funcFinished(funcName.getFullFuncNameByModuleName(LoginModule.instance.moduleName), code, msg)
    }
}
