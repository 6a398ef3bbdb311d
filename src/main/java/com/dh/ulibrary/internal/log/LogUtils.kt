/*
 * A thin wrapper over android.util.Log with one fixed tag and a debug flag taken from the host
 * app. The flag is only reported by isDebug; every log method writes whatever its value.
 */
package com.dh.ulibrary.internal.log

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

object LogUtils {
    private const val TAG = "dhu_usdk"

    /**
     * False until init runs.
     */
    private var debug = false

    /**
     * Debug output follows the host app's debuggable flag.
     */
    @JvmStatic
    fun init(context: Context) {
        // The infix and binds tighter than !=, so this masks out FLAG_DEBUGGABLE and tests whether
        // that bit is set.
        debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    @JvmStatic
    fun isDebug(): Boolean = debug

    @JvmStatic
    fun v(msg: String) {
        Log.v(TAG, msg)
    }

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    /**
     * This two-argument form logs under the caller's tag instead of the SDK's.
     */
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun w(msg: String, tr: Throwable? = null) {
        Log.w(TAG, msg, tr)
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String, tr: Throwable? = null) {
        Log.e(TAG, msg, tr)
    }
}
