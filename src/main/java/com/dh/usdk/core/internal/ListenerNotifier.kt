/*
 * A singleton with three optional callback slots that the game side fills, while SDK code calls
 * initFinished and funcFinished to push results into them. Each setter replaces the previous
 * callback. A result sent before its slot is set is dropped, not queued.
 */
package com.dh.usdk.core.internal

/**
 * Carries results to the game: the init result, function results by "module_func" name, and
 * observer events.
 */
class ListenerNotifier private constructor() {
    private var observerCallback: ((unityFuncName: String, code: Int, msg: String) -> Unit)? = null
    private var initCallback: ((code: Int, msg: String) -> Unit)? = null
    private var funcCallback: ((funcName: String, code: Int, msg: String) -> Unit)? = null

    fun setObserverCallback(callback: (unityFuncName: String, code: Int, msg: String) -> Unit) {
        observerCallback = callback
    }

    fun setInitCallback(callback: (code: Int, msg: String) -> Unit) {
        initCallback = callback
    }

    fun setFuncCallback(callback: (funcName: String, code: Int, msg: String) -> Unit) {
        funcCallback = callback
    }

    fun initFinished(code: Int, msg: String) {
        // The callback runs on the calling thread; nothing here switches threads.
        initCallback?.invoke(code, msg)
    }

    /**
     * funcName arrives as the caller built it; DeviceUtilForUnity, for example, passes its Utils_
     * name unchanged.
     */
    fun funcFinished(funcName: String, code: Int, msg: String) {
        funcCallback?.invoke(funcName, code, msg)
    }

    companion object {
        private val instance = ListenerNotifier()

        @JvmStatic
        fun getInstance(): ListenerNotifier = instance
    }
}
