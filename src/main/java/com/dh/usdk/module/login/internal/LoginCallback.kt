/*
 * Turns login plugin outcomes into function results for the game under the login module's full
 * function names. Login success and failure also close the loading dialog and clear the binding
 * flag on UiLifecycle, while logout and exit only report.
 */
package com.dh.usdk.module.login.internal

import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.utils.UsdkClassLoader.getFullFuncNameByModuleName
import com.dh.usdk.module.login.LoginModule
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle

/**
 * Reports login results through ListenerNotifier under the login module's function names.
 */
object LoginCallback {
    /**
     * The result code for an exit the user declined; every success reports 0.
     */
    const val CODE_CANCELED = 1

    /** While a bind is under way a login result ends the bind and is reported under thirdBind. */
    private fun loginFuncName() = if (UiLifecycle.getInstance().isBinding) "thirdBind" else "login"

    fun loginSuccess(msg: String) {
        // The name is taken before loadingClose clears isBinding, so a bind is still reported as
        // thirdBind. With no current plugin, the safe call gives null, which is not true, so a
        // plain login marks the account as needing a bind.
        val funcName = loginFuncName()
        // Only an account of the default plugin's, not bound now, still needs a third-party bind.
        UiLifecycle.getInstance().isAccountNeedBind =
            (funcName == "login" && LoginModule.instance.currentLoginPlugin?.isLoginByType() != true).toString()
        UiLifecycle.getInstance().loadingClose(msg)
        finished(funcName, 0, msg)
    }

    fun loginFailed(code: Int, msg: String) {
        val funcName = loginFuncName()
        UiLifecycle.getInstance().loadingClose(msg)
        // The code passes through unchanged; for example, UiLifecycle sends -100 when no plugin
        // matches.
        finished(funcName, code, msg)
    }

    fun logoutSuccess(msg: String) {
        finished("logout", 0, msg)
    }

    fun exitSuccess(msg: String) {
        // Both exit outcomes report under the same name and are told apart only by code 0 or
        // CODE_CANCELED.
        finished("showExitDialog", 0, msg)
    }

    fun exitCanceled(msg: String) {
        finished("showExitDialog", CODE_CANCELED, msg)
    }

    private fun finished(funcName: String, code: Int, msg: String) {
        ListenerNotifier.getInstance().funcFinished(funcName.getFullFuncNameByModuleName(LoginModule.instance.moduleName), code, msg)
    }
}
