/*
 * Launches UnityPlayerDhUActivity under Robolectric and captures everything printed to System.out,
 * because the Unity side shows up only as printed "UnitySendMessage" lines. System.out is replaced
 * before the activity is set up, so lines printed while it is created are caught too; close() must
 * be called to restore it. Output is copied to both the real console and the buffer, and messages
 * re-parses the whole buffer on every read. Each helper runs the main looper after calling, so
 * answers posted there are already printed when last() reads them.
 */
package com.dh.usdk

import android.os.Looper
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One message the Unity stand-in printed. */
data class UnityMessage(val gameObject: String, val method: String, val json: JSONObject)

/**
 * Starts the activity as the host app does and records what UnitySendMessage prints.
 */
class UnityTestSupport {
    private val buffer = ByteArrayOutputStream()
    private val original = System.out
    val controller = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java)
    val activity: UnityPlayerDhUActivity

    init {
        // Autoflush is on, and the tee sends every byte to the console and to the buffer.
        System.setOut(PrintStream(TeeStream(original, buffer), true))
        activity = controller.setup().get()
    }

    val messages: List<UnityMessage>
        get() = buffer.toString().lines().filter { it.startsWith("UnitySendMessage ") }.map {
            val parts = it.split(" ", limit = 4)
            UnityMessage(parts[1], parts[2], JSONObject(parts[3]))
        }

    /** The argsJson of the last message whose method is [method]. */
    fun last(method: String): JSONObject = messages.last { it.json.getString("method") == method }.json.getJSONObject("argsJson")

    fun clear() = buffer.reset()

    /**
     * Runs every task due now on the main looper; a positive millis also moves the clock forward,
     * so delayed posts run too.
     */
    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        if (millis > 0) looper.idleFor(Duration.ofMillis(millis))
    }

    /** Unity's init, finished. */
    fun init(params: String = "{}"): JSONObject {
        activity.init(params, "SdkCallback", "OnInit")
        idle()
        return last("OnInit")
    }

    /**
     * By default the answer goes to "On_" plus the function name, e.g. On_login_login.
     */
    fun send(name: String, params: String, func: String = "On_$name") {
        activity.callFuncWithCallback(name, params, "SdkCallback", func)
        idle()
    }

    fun call(name: String, params: String, func: String = "On_$name"): JSONObject {
        send(name, params, func)
        return last(func)
    }

    fun close() {
        System.setOut(original)
    }

    private class TeeStream(private val a: java.io.OutputStream, private val b: java.io.OutputStream) : java.io.OutputStream() {
        override fun write(c: Int) {
            a.write(c)
            b.write(c)
        }
    }
}
