/*
 * Checks the startup path: the test application is the SDK's DhUApplication, exactly six modules
 * are registered before init, intent_activity_flag starts at 0, and init with a channel and
 * environment answers status 0.
 */
package com.dh.usdk

import com.dh.ulibrary.internal.data.DataUtils
import com.dh.usdk.core.DhUApplication
import com.dh.usdk.core.internal.USdkSurface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsFromManifestLoadsModulesAndReportsInit() {
        val unity = UnityTestSupport()
        try {
            assertTrue(RuntimeEnvironment.getApplication() is DhUApplication)
            assertEquals(setOf("advertising", "defence", "evaluate", "event", "login", "ulog"), USdkSurface.instance.modules.keys)
            assertEquals(0, DataUtils.getValue("intent_activity_flag"))
            val result = unity.init("""{"channel":"google","environment":0}""")
            assertEquals(0, result.getInt("statusCode"))
            // The answer goes to SdkCallback through NativeNotifyCallback; the game-side name
            // OnInit travels inside the JSON, where last() finds it.
            assertEquals("SdkCallback", unity.messages.last().gameObject)
            assertEquals("NativeNotifyCallback", unity.messages.last().method)
        } finally {
            unity.close()
        }
    }
}
