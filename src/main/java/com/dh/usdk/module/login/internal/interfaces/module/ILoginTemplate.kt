/*
 * A login plugin's contract: its account type, login with or without parameters, logout and exit,
 * and whether it has its own exit window.
 */
package com.dh.usdk.module.login.internal.interfaces.module

import com.dh.usdk.core.internal.interfaces.module.IPlugin

/**
 * A login plugin. Results go back through LoginCallback.
 */
interface ILoginTemplate : IPlugin {
    val accountType: String

    /** True for a plugin chosen by "loginType"; false for the default plugin. */
    fun isLoginByType(): Boolean

    fun hasExitWindow(): Boolean

    fun login()

    fun login(params: String)

    fun logout()

    fun exit()
}
