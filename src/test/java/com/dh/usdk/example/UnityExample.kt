/*
 * Walks through the Unity side's calls as a runnable example and asserts nothing. It launches the
 * activity, inits with a channel and gameCode, prints the defence id from the synchronous
 * callFunc, and requests a reward ad whose answer goes to OnAdEvent. The main looper is run after
 * each asynchronous call, so the answers posted there are printed before the test ends.
 */
package com.dh.usdk.example

import android.os.Looper
import com.dh.usdk.interactive.unity.UnityPlayerDhUActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays Unity's part: launches the SDK's activity, makes Unity's calls and prints what comes back
 * (the Unity stand-in prints each UnitySendMessage).
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(UnityPlayerDhUActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        activity.init("""{"channel":"google","gameCode":"demo"}""", "SdkCallback", "OnInit")
        looper.idle()
        println("callFunc defence_getId -> " + activity.callFunc("defence_getId", "{}"))
        activity.callFuncWithCallback(
            "advertising_addAd", """{"advertising_type":"reward","advertising_id":"r1"}""", "SdkCallback", "OnAdEvent"
        )
        looper.idle()
    }
}
