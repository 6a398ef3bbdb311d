/*
 * Carries string-named calls from the game onto DeviceUtil through reflection, passing the stored
 * activity wherever a Context is expected. Init must run first; until then, and after the activity
 * is collected, calls that need a Context fail inside and come back as an empty string.
 */
package com.dh.usdk.interactive.unity

import android.app.Activity
import android.content.Context
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.utils.DeviceUtil
import java.lang.ref.WeakReference

/**
 * Answers Unity's "Utils_x" calls with DeviceUtil's x, given the activity where x takes a context.
 */
object DeviceUtilForUnity {
    private const val PREFIX = "Utils_"

    /**
     * Held weakly so this object does not keep the activity alive; once the activity is collected,
     * get returns null.
     */
    private var activity: WeakReference<Activity>? = null

    @JvmStatic
    fun Init(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /**
     * An unknown name, or one whose function takes other parameters, gives "".
     */
    @JvmStatic
    fun callFunc(funcName: String, params: String): String {
        val name = funcName.removePrefix(PREFIX)
        // methods lists public methods only, and the match is on the bare name: Utils_getOS finds
        // getOS, and the first overload found wins.
        val method = DeviceUtil::class.java.methods.firstOrNull { it.name == name } ?: return ""
        return try {
            // The return inside the lambda leaves callFunc itself, so any parameter that is not a
            // Context ends the call with an empty string.
            val args = method.parameterTypes.map { if (it == Context::class.java) activity?.get() else return "" }
            // The object is passed as the receiver. An Int result such as the network type becomes
            // its decimal text, so -1 with no network comes back as the string -1.
            method.invoke(DeviceUtil, *args.toTypedArray())?.toString() ?: ""
        } catch (e: Exception) {
            // Invocation errors, including a null context reaching a non-null parameter, are
            // logged and give an empty string.
            LogUtils.e("call $funcName error", e)
            ""
        }
    }

    @JvmStatic
    fun callFuncWithCallback(funcName: String, params: String) {
        // Runs the call synchronously and reports its text with code 0 under the unchanged Utils_
        // name, even when that text is empty.
        ListenerNotifier.getInstance().funcFinished(funcName, 0, callFunc(funcName, params))
    }
}
