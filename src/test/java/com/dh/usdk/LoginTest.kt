/*
 * Runs the login module end to end through the Unity bridge, checking its answers, dialogs and
 * binding state. Each test gets a fresh UnityTestSupport, which launches the activity, captures
 * every printed UnitySendMessage line and reads replies through call and last.
 * LoginModule.instance is one object shared by all tests in the process, so the init block clears
 * currentLoginPlugin and tearDown puts back the loginPlugin saved at construction. tearDown also
 * calls unity.close, which restores System.out.
 */
package com.dh.usdk

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dh.ulibrary.common.view.BaseDialog
import com.dh.ulibrary.common.view.LoadingDialog
import com.dh.usdk.module.login.LoginModule
import com.dh.usdk.module.login.internal.LoginCallback
import com.dh.usdk.module.login.internal.uiboard.UiLifecycle
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val unity = UnityTestSupport()
    /**
     * Read before any test body runs, so it holds the plugin to restore even after
     * loginErrorsAndQueries sets it to null.
     */
    private val defaultPlugin = LoginModule.instance.loginPlugin

    init {
        unity.init()
        // Starts every test signed out, whatever order the tests run in, so the first logout below
        // always meets a null current plugin.
        LoginModule.instance.currentLoginPlugin = null
    }

    @After
    fun tearDown() {
        LoginModule.instance.loginPlugin = defaultPlugin
        unity.close()
    }

    /**
     * Walks the tree depth-first and keeps every TextView, Buttons included, in child order;
     * leaves of any other kind add nothing. The dialog tests use it both to read the labels and to
     * find a button to click.
     */
    private fun texts(view: View): List<TextView> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull(view as? TextView)

    @Test
    fun loginByTypeOrDefaultAndLogout() {
        // A logout with no one signed in still answers status 0 and gives its reason in data.
        assertEquals(0, unity.call("login_logout", "").getInt("statusCode"))
        assertEquals("currentLoginPlugin is null", unity.last("On_login_logout").getString("data"))
        // The loginType key chooses the plugin and is removed from what the plugin gets:
        // {"loginType":"mail","x":1} arrives as params {"x":1}.
        val typed = JSONObject(unity.call("login_login", """{"loginType":"mail","x":1}""").getString("data"))
        assertEquals("mail", typed.getString("plugin"))
        assertEquals("""{"x":1}""", typed.getJSONObject("params").toString())
        // The loading dialog shown for the login is already dismissed by the time the answer is
        // read.
        assertFalse((ShadowDialog.getLatestDialog() as LoadingDialog).isShowing)
        assertEquals(0, unity.call("login_logout", "").getInt("statusCode"))
        // An empty params string falls back to the untyped guest plugin.
        assertEquals("guest", JSONObject(unity.call("login_login", "").getString("data")).getString("plugin"))
    }

    @Test
    fun thirdBindSignsTheAccountInToATypedPlugin() {
        // Signs in as guest first, so the account reports that it needs binding.
        unity.call("login_login", "")
        assertEquals("true", unity.activity.callFunc("login_accountNeedBind", "{}"))
        // The third argument sends the answer to OnBind instead of the default On_login_thirdBind.
        val bound = unity.call("login_thirdBind", """{"loginType":"mail","email":"a@b.c"}""", "OnBind")
        assertEquals(0, bound.getInt("statusCode"))
        assertEquals("""{"email":"a@b.c"}""", JSONObject(bound.getString("data")).getJSONObject("params").toString())
        assertEquals("mail", JSONObject(bound.getString("data")).getString("plugin"))
        assertFalse((ShadowDialog.getLatestDialog() as LoadingDialog).isShowing)
        // The binding flag is cleared after a successful bind and, as the last assertion shows,
        // after a failed one too.
        assertFalse(UiLifecycle.getInstance().isBinding)
        assertEquals("false", unity.activity.callFunc("login_accountNeedBind", "{}"))
        // An unknown loginType makes thirdBind answer -100.
        assertEquals(-100, unity.call("login_thirdBind", """{"loginType":"unknown"}""", "OnBind").getInt("statusCode"))
        assertFalse(UiLifecycle.getInstance().isBinding)
    }

    @Test
    fun loginErrorsAndQueries() {
        // Empties the captured output, so the check on messages sees only what this send printed.
        unity.clear()
        unity.send("login_login", """{"loginType":"unknown"}""")
        assertFalse((ShadowDialog.getLatestDialog() as LoadingDialog).isShowing)
        // An unknown loginType in login_login sends no answer at all, unlike thirdBind, which
        // answers -100.
        assertEquals(emptyList<UnityMessage>(), unity.messages)
        assertEquals("guest", unity.activity.callFunc("login_accountType", "{}"))
        // An unknown function name gives null when LoginModule is called directly.
        assertNull(LoginModule.instance.callFunc("noSuchFunc", null))
        assertEquals("false", unity.activity.callFunc("login_hasExitDialog", "{}"))
        // With no default plugin, accountType reads "third" and the exit dialog reports "no login
        // plugin"; tearDown restores the plugin.
        LoginModule.instance.loginPlugin = null
        assertEquals("third", unity.activity.callFunc("login_accountType", "{}"))
        assertEquals("no login plugin", unity.call("login_showExitDialog", "{}").getString("data"))
    }

    @Test
    fun exitDialogReportsTheChoice() {
        // The three ways to leave the dialog: the Exit button, the Cancel button, and cancel(),
        // which acts like the back key.
        val choices = listOf<(BaseDialog) -> Unit>(
            { d -> texts(d.window!!.decorView).single { it is Button && it.text == "Exit" }.performClick() },
            { d -> texts(d.window!!.decorView).single { it is Button && it.text == "Cancel" }.performClick() },
            { d -> d.cancel() },
        )
        val codes = choices.map { choose ->
            unity.send("login_showExitDialog", "{}")
            val dialog = ShadowDialog.getLatestDialog() as BaseDialog
            // texts lists the views in layout order: title, message, then Cancel before Exit.
            assertEquals(
                listOf("Exit game", "Do you want to exit the game?", "Cancel", "Exit"),
                texts(dialog.window!!.decorView).map { it.text.toString() }
            )
            choose(dialog)
            // Runs the main-looper task that sends the dialog's result before it is read.
            unity.idle()
            unity.last("On_login_showExitDialog").getInt("statusCode")
        }
        // Only Exit answers 0; both Cancel and dismissing the dialog answer CODE_CANCELED.
        assertEquals(listOf(0, LoginCallback.CODE_CANCELED, LoginCallback.CODE_CANCELED), codes)
    }
}
