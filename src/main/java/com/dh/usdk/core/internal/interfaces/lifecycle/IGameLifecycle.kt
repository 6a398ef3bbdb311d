/*
 * Game-flow hooks a module implements: config URLs, init with success and failure callbacks, role
 * events and init-data updates, plus an integer priority that the module reports.
 */
package com.dh.usdk.core.internal.interfaces.lifecycle

import com.dh.ulibrary.common.exception.InitException

interface IGameLifecycle {
    fun setConfigUrl(urls: Map<String, Any>)

    fun init(success: () -> Unit, failed: (exception: InitException) -> Unit)

    fun createRole(roleInfo: Map<String, Any>)

    fun enterGame(roleInfo: Map<String, Any>)

    fun levelUp(roleInfo: Map<String, Any>)

    fun updateInitData()

    fun getGameLifecyclePriority(): Int
}
