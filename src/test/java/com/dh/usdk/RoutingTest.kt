/*
 * Tests how the activity routes Unity's calls: game data goes to lifecycle observers, config URLs
 * are held until init finishes, callFunc names are split into module and function, each answer
 * goes to the game object it names, and activity pause and key events reach the observers. Two
 * Recorder observers are registered on the LifecycleManager singleton when the test object is
 * built and removed in tearDown, so they never outlive it. All of them append to one shared events
 * list, which makes the delivery order visible. A lower priority value is served first: early (50)
 * comes before late (200) even though it was registered after it.
 */
package com.dh.usdk

import android.view.KeyEvent
import com.dh.ulibrary.UsdkInfoManager
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    private val unity = UnityTestSupport()
    private val events = mutableListOf<String>()

    /**
     * Declared inner so every instance writes to the enclosing test's events list.
     */
    private inner class Recorder(private val name: String, private val priority: Int) : LifecycleObserver() {
        override fun getGameLifecyclePriority() = priority
        override fun updateInitData() { events += "$name:update" }
        // toSortedMap makes the text independent of the map's iteration order.
        override fun createRole(roleInfo: Map<String, Any>) { events += "$name:role:${roleInfo.toSortedMap()}" }
        override fun levelUp(roleInfo: Map<String, Any>) { events += "$name:level:${roleInfo.toSortedMap()}" }
        var urls: Map<String, Any>? = null
        override fun setConfigUrl(urls: Map<String, Any>) { events += "$name:urls:${urls.toSortedMap()}"; this.urls = urls }
        override fun onPause() { events += "$name:pause" }
        // Consumes only the volume-up key; every other key is passed on.
        override fun onKeyDown(keyCode: Int, event: KeyEvent?) = keyCode == KeyEvent.KEYCODE_VOLUME_UP
    }

    private val late = Recorder("late", 200)
    private val early = Recorder("early", 50)

    init {
        LifecycleManager.instance.registerObserver(late)
        LifecycleManager.instance.registerObserver(early)
    }

    @After
    fun tearDown() {
        LifecycleManager.instance.unRegisterObserver(late)
        LifecycleManager.instance.unRegisterObserver(early)
        unity.close()
    }

    @Test
    fun gameDataMergesAndReachesObserversInPriorityOrder() {
        // roleInfo lives on a singleton and survives earlier tests, so it is cleared; otherwise
        // the level map would hold leftover keys.
        UsdkInfoManager.instance.roleInfo.clear()
        unity.init()
        unity.activity.updateInitData("""{"gameCode":"g1"}""")
        assertEquals("g1", UsdkInfoManager.instance.initConfigs["gameCode"])
        unity.activity.createRole("""{"sid":1}""")
        // levelUp's data is merged with what createRole stored, so observers get {level=2, sid=1},
        // not just {level=2}.
        unity.activity.levelUp("""{"level":2}""")
        assertEquals(
            listOf("early:update", "late:update", "early:role:{sid=1}", "late:role:{sid=1}",
                "early:level:{level=2, sid=1}", "late:level:{level=2, sid=1}"),
            events
        )
    }

    @Test
    fun configUrlsAreHeldWhileInitRunsThenHandedOn() {
        // "gone" is registered only while init is called and never shows up in events, so URLs go
        // to the observers present when they are delivered, not when they were set.
        val gone = Recorder("gone", 100)
        LifecycleManager.instance.registerObserver(gone)
        unity.activity.init("{}", "SdkCallback", "OnInit")
        LifecycleManager.instance.unRegisterObserver(gone)
        // Setting URLs while init is still pending delivers nothing yet; they are handed on only
        // after the looper runs and init answers 0.
        unity.activity.setConfigUrl("""{"upay_addr":"http://127.0.0.1:1/"}""")
        assertTrue(events.isEmpty())
        unity.idle()
        assertEquals(0, unity.last("OnInit").getInt("statusCode"))
        assertEquals(listOf("early:urls:{upay_addr=http://127.0.0.1:1/}", "late:urls:{upay_addr=http://127.0.0.1:1/}"), events)
        assertEquals("http://127.0.0.1:1/", early.urls!!["upay_addr"])
        // The URL is also stored for later lookups by key.
        assertEquals("http://127.0.0.1:1/", UsdkInfoManager.instance.getUrlConfigUrl("upay_addr"))
    }

    @Test
    fun callFuncRoutesToModulesAndRejectsBadNames() {
        unity.init()
        assertTrue(unity.activity.callFunc("defence_getId", "{}").startsWith("SM"))
        // A name with no module, no function, an empty part, or an unknown module gives an empty
        // string from callFunc.
        for (bad in listOf("defence", "_getId", "defence_", "nomodule_x")) {
            assertEquals("", unity.activity.callFunc(bad, "{}"))
        }
        // The same unknown module through the callback path answers -100 instead.
        assertEquals(-100, unity.call("nomodule_x", "{}").getInt("statusCode"))
    }

    @Test
    fun callbackResultReachesTheLatestTarget() {
        // Two calls naming different game objects each get their own answer, in call order.
        unity.activity.callFuncWithCallback("Utils_getDeviceModel", "{}", "First", "OnModel")
        unity.activity.callFuncWithCallback("Utils_getDeviceModel", "{}", "Second", "OnModel")
        unity.idle()
        assertEquals(listOf("First", "Second"), unity.messages.map { it.gameObject })
        assertEquals(android.os.Build.MODEL, unity.last("OnModel").getString("data"))
        assertEquals("", unity.activity.callFunc("Utils_noSuchThing", "{}"))
        assertEquals("1.0.0", unity.activity.callFunc("Utils_getAppVersionName", "{}"))
    }

    @Test
    fun lifecycleReachesObserversAndConsumedKeysStop() {
        // Pausing the activity reaches the observers in priority order.
        unity.controller.pause()
        assertEquals(listOf("early:pause", "late:pause"), events)
        // onKeyDown is true when an observer consumes the key and false when none does.
        assertTrue(unity.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertFalse(unity.activity.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
    }
}
