/*
 * Drives the advertising functions through the Unity bridge under Robolectric and checks what
 * comes back to Unity: the callback order for rewarded ads, the -1 answers with err_msg for bad or
 * used ads, and how a banner's container changes visibility and leaves the window. A fake log
 * client records report event names so the tests can see which events the ad flow sent.
 */
package com.dh.usdk

import android.view.View
import android.view.ViewGroup
import com.dh.ulibrary.model.ulog.IULogClient
import com.dh.ulibrary.model.ulog.ULogClient
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.rewarded.RewardedAd
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvertisingTest {
    private val unity = UnityTestSupport()
    private val reports = mutableListOf<String>()

    /**
     * Runs once per test, since JUnit builds a new instance for each; the fake client keeps report
     * event names and ignores warnings.
     */
    init {
        unity.init()
        ULogClient.client = object : IULogClient {
            override fun sendWarningEvent(tag: String, funcName: String, code: String, data: String) {}
            override fun sendReportEvent(eventType: String, eventName: String, eventCode: String, json: String) {
                reports += eventName
            }
        }
    }

    @After
    fun tearDown() {
        // Clearing the shared client stops later tests from writing into this instance's list.
        ULogClient.client = null
        unity.close()
    }

    /**
     * Picks the messages sent to Unity for one callback method and returns their argsJson objects
     * in send order.
     */
    private fun events(func: String) = unity.messages.filter { it.json.getString("method") == func }
        .map { it.json.getJSONObject("argsJson") }

    @Test
    fun rewardAdLoadsShowsRewardsAndReportsRevenue() {
        val loaded = unity.call("advertising_addAd", """{"advertising_type":"reward","advertising_id":"r1"}""", "OnAdd")
        // The data field is itself a JSON string, so it is parsed a second time.
        val data = org.json.JSONObject(loaded.getString("data"))
        assertEquals(listOf("onAdLoaded", "reward", "r1"), listOf(data["method_name"], data["advertising_type"], data["advertising_id"]))
        unity.call("advertising_showAd", """{"advertising_type":"reward","advertising_id":"r1"}""", "OnShow")
        // Moving the clock by the rewarded ad's play time lets playback finish, so the closing
        // callbacks arrive.
        unity.idle(RewardedAd.PLAY_MILLIS)
        assertEquals(
            listOf("onAdOpened", "onAdImpression", "onEarnedReward", "onAdClosed"),
            events("OnShow").map { org.json.JSONObject(it.getString("data")).getString("method_name") }
        )
        assertTrue(reports.contains("ad_admob") && reports.contains("ad_click"))
    }

    @Test
    fun rewardFailuresReportMinusOne() {
        // An empty ad id is refused at once with statusCode -1 and an err_msg.
        val empty = unity.call("advertising_addAd", """{"advertising_type":"reward","advertising_id":""}""", "OnAdd")
        assertEquals(-1, empty.getInt("statusCode"))
        assertTrue(org.json.JSONObject(empty.getString("data")).has("err_msg"))
        unity.call("advertising_addAd", """{"advertising_type":"reward","advertising_id":"r2"}""", "OnAdd")
        unity.call("advertising_showAd", """{"advertising_type":"reward","advertising_id":"r2"}""", "OnShow")
        unity.idle(RewardedAd.PLAY_MILLIS)
        unity.call("advertising_addAd", """{"advertising_type":"reward","advertising_id":"r3"}""", "OnAdd")
        unity.send("advertising_deleteAd", """{"advertising_type":"reward","advertising_id":"r3"}""")
        // An ad already shown (r2), one deleted (r3) and one never added all answer -1, so a
        // rewarded ad can't be shown twice.
        for (id in listOf("r2", "r3", "never")) {
            val again = unity.call("advertising_showAd", """{"advertising_type":"reward","advertising_id":"$id"}""", "OnShow")
            assertEquals(-1, again.getInt("statusCode"))
            assertTrue(org.json.JSONObject(again.getString("data")).has("err_msg"))
        }
        unity.clear()
        // Unparseable params throw from the call itself, before anything is sent to Unity.
        assertThrows(JSONException::class.java) { unity.activity.callFuncWithCallback("advertising_showAd", "not json", "SdkCallback", "OnShow") }
        assertTrue(unity.messages.isEmpty())
    }

    @Test
    fun bannerIsAddedShownHiddenAndDeleted() {
        val decor = unity.activity.window.decorView as ViewGroup
        val banner = """{"advertising_type":"banner","advertising_id":"b1"}"""
        unity.call("advertising_addAd", banner, "OnAdd")
        // The banner's container is a direct child of the decor view whose first child is the
        // AdView; single fails if there is none or more than one.
        val container = (0 until decor.childCount).map { decor.getChildAt(it) }.single { it is ViewGroup && it.getChildAt(0) is AdView }
        assertEquals(View.GONE, container.visibility)
        unity.call("advertising_showAd", banner, "OnShow")
        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(reports.contains("ad_admob"))
        unity.send("advertising_hideAd", banner)
        assertEquals(View.GONE, container.visibility)
        unity.send("advertising_deleteAd", banner)
        // Deleting removes the container from the window, and a later click on its AdView sends no
        // message.
        assertNull(container.parent)
        unity.clear()
        (container as ViewGroup).getChildAt(0).performClick()
        assertTrue(unity.messages.isEmpty())
    }
}
