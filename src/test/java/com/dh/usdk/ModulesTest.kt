/*
 * Tests the defence, evaluate and event modules through the same Unity bridge the game uses. The
 * modules are process-wide singletons that stay set up from earlier tests, so a test that needs
 * the state before init resets a private field by reflection first and only then calls unity.init.
 * ShadowLog captures android.util.Log output, which lets logged() confirm what reached AppsFlyer
 * and what the event module reported. The routing test puts two Recorder plugins into
 * EventModule's private plugin map and always removes them in finally, so no other test sees them.
 */
package com.dh.usdk

import android.content.Intent
import com.appsflyer.AppsFlyerLib
import com.dh.usdk.core.internal.USdkSurface
import com.dh.usdk.module.defence.DefenceModule
import com.dh.usdk.module.evaluate.EvaluateModule
import com.dh.usdk.module.event.EventModule
import com.dh.usdk.module.event.internal.interfaces.module.IEventTemplate
import com.ishumei.smantifraud.SmAntiFraud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private val unity = UnityTestSupport()

    @After
    fun tearDown() = unity.close()

    /** Puts a module back to its state before any init in this process. */
    private fun resetField(owner: Any, name: String, value: Any?) {
        // getDeclaredField looks only at fields declared on the runtime class itself, not
        // inherited ones, and throws NoSuchFieldException if the name does not match exactly.
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
    }

    /**
     * Matches a substring of any message logged so far in this test.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

    @Test
    fun defenceIdComesAfterInitOrFromTheSavedId() {
        resetField(DefenceModule.instance, "isInit", false)
        // Before init, getId answers an empty string rather than an id.
        assertEquals("", unity.activity.callFunc("defence_getId", "{}"))
        unity.init()
        val id = unity.activity.callFunc("defence_getId", "{}")
        // After init the id is the anti-fraud library's device id; RoutingTest also expects it to
        // start with "SM".
        assertEquals(SmAntiFraud.getDeviceId(), id)
        assertTrue(id.length > 2)
        // Saving an id through the internal call, with no callback, replaces what getId returns
        // from then on.
        USdkSurface.instance.callInternalFuncNameWithCallback("defence", "save_id", "abc", null)
        assertEquals("abc", unity.activity.callFunc("defence_getId", "{}"))
    }

    @Test
    fun evaluateLaunchesTheReviewFlowOnlyAfterInit() {
        // With no review manager, evaluateApp starts no activity at all.
        resetField(EvaluateModule.instance, "manager", null)
        unity.send("evaluate_evaluateApp", "{}")
        assertNull(shadowOf(unity.activity).nextStartedActivity)
        unity.init()
        unity.send("evaluate_evaluateApp", "{}")
        val intent = shadowOf(unity.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // After init the flow ends in a store-page ACTION_VIEW for this app's own package.
        assertEquals("market://details?id=${unity.activity.packageName}", intent.dataString)
    }

    /**
     * event_value is a JSON string whose params field is itself a JSON string, so the quotes are
     * escaped at three levels: the raw \\\" becomes \" in the outer JSON and a plain quote inside
     * params, which decodes to {"af_revenue":"1.99"}. plugins is spliced in as raw JSON, so
     * callers pass a whole "key":value fragment.
     */
    private fun upload(type: Int, key: String, plugins: String) = unity.send(
        "event_upload",
        """{"type":$type,"event_key":"$key","event_value":"{\"params\":\"{\\\"af_revenue\\\":\\\"1.99\\\"}\"}",$plugins}"""
    )

    @Test
    fun eventUploadReachesAppsFlyer() {
        unity.init()
        val uid = AppsFlyerLib.getInstance().getAppsFlyerUID(unity.activity)
        assertTrue(!uid.isNullOrEmpty())
        assertEquals(uid, unity.activity.callFunc("Utils_getAppflyerID", "{}"))
        AppsFlyerLib.getInstance().setDebugLog(true)
        // Type 100 is sent too, but the assertions below show that only the type 201 purchase
        // reaches AppsFlyer's tracking log.
        upload(100, "af_level", """"plugins":["appsflyer"]""")
        upload(201, "af_purchase", """"plugins":["appsflyer"]""")
        // Here the params are the bare string oa1, not JSON, and the log later shows "appsflyer
        // set oaid oa1".
        unity.send("event_setOaid", "oa1")
        // Called directly, setOaid returns an empty string.
        assertEquals("", unity.activity.callFunc("event_setOaid", """{"plugins":["appsflyer"],"params":"x"}"""))
        // The tracking log line does not appear at once, so this waits up to 30 rounds of 100 ms
        // (about 3 s) and runs the main looper between sleeps.
        for (i in 0 until 30) {
            if (logged("sendTrackingWithEvent: af_purchase")) break
            Thread.sleep(100)
            unity.idle()
        }
        assertTrue(logged("sendTrackingWithEvent: af_purchase"))
        assertTrue(!logged("sendTrackingWithEvent: af_level"))
        assertTrue(logged("appsflyer set oaid oa1"))
    }

    /**
     * Records each upload as "type:key", e.g. "201:k1". setOaid overrides nothing in the
     * interface, yet the test expects "oaid:oa2" in the list, so the module must reach it some
     * other way.
     */
    private class Recorder : IEventTemplate {
        val got = mutableListOf<String>()
        override fun eventDataUpLoad(eventType: Int, key: String?, eventInfo: String?) {
            got += "$eventType:$key"
        }
        fun setOaid(params: HashMap<String, Any>) {
            got += "oaid:${params["params"]}"
        }
        override fun getPluginVersion() = ""
        override fun setPluginName(pluginName: String) {}
        override fun getChannelVersion() = ""
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun eventRoutingFindsPluginsByNameRules() {
        unity.init()
        // The map is keyed by registered plugin name; writing to it lets plugins be added without
        // rebuilding the module.
        val plugins = EventModule::class.java.getDeclaredField("plugins").apply { isAccessible = true }
            .get(EventModule.instance) as MutableMap<String, IEventTemplate>
        val prefixed = Recorder()
        val underscored = Recorder()
        // The two keys test both name rules: "abc" in a request finds "eventAbc" (prefix plus
        // capital) and "xyz" finds "event_xyz" (prefix plus underscore).
        plugins["eventAbc"] = prefixed
        plugins["event_xyz"] = underscored
        try {
            // "none" matches no plugin and is skipped, so each recorder gets k1 exactly once.
            upload(201, "k1", """"plugins":["abc","xyz","none"]""")
            // An empty plugins list reaches every plugin, while the next upload, which has no
            // plugins key at all, reaches neither recorder.
            upload(204, "k2", """"plugins":[]""")
            upload(201, "k3", """"other":1""")
            unity.send("event_setOaid", "oa2")
            // Empty params produce no upload and only the "event params is empty" log line.
            unity.send("event_upload", "")
            assertEquals(listOf("201:k1", "204:k2", "oaid:oa2"), prefixed.got)
            assertEquals(prefixed.got, underscored.got)
            assertTrue(logged("event params is empty"))
        } finally {
            plugins.remove("eventAbc")
            plugins.remove("event_xyz")
        }
    }
}
