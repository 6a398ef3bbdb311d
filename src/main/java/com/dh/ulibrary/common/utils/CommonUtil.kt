/*
 * Stateless helpers shared across the SDK: a main-thread Handler, the name of a calling function
 * read from the stack, and dp/px conversion by display density.
 */
package com.dh.ulibrary.common.utils

import android.content.Context
import android.os.Handler
import android.os.Looper

object CommonUtil {

    /**
     * The Handler is created on first use and then reused, and anything posted to it runs on the
     * main thread.
     */
    @JvmStatic
    val getMainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * "Class.method" of the function that called the caller, for log events.
     */
    @JvmStatic
    fun getUpFuncMessage(): String {
        val trace = Throwable().stackTrace
        // Frame 0 is this method and frame 1 its caller, so frame 2 is the caller's caller; a
        // trace shorter than three frames gives an empty string.
        val element = trace.getOrNull(2) ?: return ""
        return "${element.className}.${element.methodName}"
    }

    @JvmStatic
    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()

    /**
     * Adding 0.5 before truncating rounds to the nearest whole value: 31 px at density 2.0 gives
     * 15.5, plus 0.5 is 16.0, so the result is 16.
     */
    @JvmStatic
    fun px2dp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dp2px(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
