/*
 * An exception that carries only a message; IGameLifecycle.init hands it to its failed callback.
 */
package com.dh.ulibrary.common.exception

class InitException(message: String) : Exception(message)
