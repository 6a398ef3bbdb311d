/*
 * Checks the shared ulibrary helpers under Robolectric: the log client's cache, device and game
 * info, UsdkInfoManager's rules, string and JSON helpers, view extensions, drawables, the stroke
 * text view, the loading dialog and the web view's file chooser. Several of these keep
 * process-wide state, such as ULogClient.client and UsdkInfoManager's maps, so tearDown clears the
 * client and each test sets the values it reads.
 */
package com.dh.usdk

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dh.ulibrary.R
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.DrawableUtils
import com.dh.ulibrary.common.utils.LanguageManager
import com.dh.ulibrary.common.utils.addFont
import com.dh.ulibrary.common.utils.dp2px
import com.dh.ulibrary.common.utils.getDrawableId
import com.dh.ulibrary.common.utils.getResString
import com.dh.ulibrary.common.utils.getStringId
import com.dh.ulibrary.common.utils.humpToLine
import com.dh.ulibrary.common.utils.json2MapSafety
import com.dh.ulibrary.common.utils.lineToHump
import com.dh.ulibrary.common.utils.map2JsonSafety
import com.dh.ulibrary.common.utils.onClick
import com.dh.ulibrary.common.utils.px2dp
import com.dh.ulibrary.common.utils.removeFont
import com.dh.ulibrary.common.view.BaseStrokeTextView
import com.dh.ulibrary.common.view.LoadingDialog
import com.dh.ulibrary.common.view.LoadingHelper
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.model.ulog.IULogClient
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.internal.utils.DeviceInfoUtils
import com.dh.usdk.core.internal.utils.ULogUtils
import com.dh.usdk.function.webview.DhWebChromeClient
import com.dh.usdk.function.webview.viewcontainer.DhWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val unity = UnityTestSupport()
    private val activity get() = unity.activity
    private val info = UsdkInfoManager.instance

    @After
    fun tearDown() {
        ULogClient.client = null
        unity.close()
    }

    @Test
    fun uLogClientCachesWarningsUntilAClientIsSet() {
        ULogClient.client = null
        val got = mutableListOf<String>()
        val client = object : IULogClient {
            override fun sendWarningEvent(tag: String, funcName: String, code: String, data: String) { got += "warn:$tag:$code:$data" }
            override fun sendReportEvent(eventType: String, eventName: String, eventCode: String, json: String) { got += "report:$eventName:$json" }
        }
        // Warnings sent while there is no client are kept in order and replayed when one is set;
        // the report event sent meanwhile is dropped, since lost never shows up.
        ULogClient.sendWarningEvent("t", "f", "1", "a")
        ULogClient.sendWarningEvent("t", "f", "2", "b")
        ULogClient.sendReportEvent("event", "lost", "0", "{}")
        ULogClient.client = client
        // Setting the same client again doesn't replay the warnings a second time.
        ULogClient.client = client
        ULogUtils.sendReportEvent("event", "ad_click", "2", "{}")
        assertEquals(listOf("warn:t:1:a", "warn:t:2:b", "report:ad_click:{}"), got)
    }

    @Test
    fun deviceAndGameInfoComeFromDeviceAndStoredValues() {
        info.initConfigs.remove("sessionId")
        // session_id is left out when initConfigs has no sessionId.
        assertFalse(DeviceInfoUtils.getClientInfo(activity).has("session_id"))
        info.initConfigs.putAll(mapOf("sessionId" to "s1", "channel" to "c1", "gameCode" to "g1"))
        val client = DeviceInfoUtils.getClientInfo(activity)
        // device_model reads robolectric here, the model Robolectric reports.
        assertEquals(listOf("s1", "robolectric"), listOf(client["session_id"], client["device_model"]))
        ParameterManager.putData("appflyer_id", "af1")
        val game = DeviceInfoUtils.getGameInfo(activity)
        // gameCode is sent as game_cd and the stored appflyer_id as appsflyer_id, and platform is
        // always android.
        assertEquals(listOf("c1", "g1", activity.packageName, "af1", "android"),
            listOf("channel", "game_cd", "bundle_id", "appsflyer_id", "platform").map { game[it] })
    }

    @Test
    fun usdkInfoManagerRules() {
        val assets = ParameterManager.getInstance().assetsData
        // With no usdkId in the assets data, usdkId falls back to the package name.
        assertEquals(activity.packageName, info.usdkId)
        assets.usdkId = "u1"
        assertEquals("u1", info.usdkId)
        assets.usdkId = ""
        val sandbox = listOf<Any>(0, 0L, "0", 1).map { info.initConfigs["environment"] = it; info.isSandBox }
        // Only the Int 0 counts as sandbox; 0L, the string 0 and 1 do not.
        assertEquals(listOf(true, false, false, false), sandbox)
        info.urlConfigs["vsn_addr"] = "http://a b/x"
        info.urlConfigs["k"] = "http://c d"
        // loginCenterUrl drops the spaces in vsn_addr and adds a trailing slash; getUrlConfigUrl
        // adds the slash but keeps the spaces, and gives null for an unknown key.
        assertEquals("http://ab/x/", info.loginCenterUrl)
        assertEquals("http://c d/", info.getUrlConfigUrl("k"))
        assertNull(info.getUrlConfigUrl("missing"))
    }

    @Test
    fun codeUtilsAndLanguage() {
        assertEquals("userNameId", "user_name_id".lineToHump())
        // A leading capital also gets an underscore, so NameId becomes _name_id.
        assertEquals("_name_id", "NameId".humpToLine())
        assertEquals(mapOf("a" to 1), """{"a":1}""".json2MapSafety())
        // Bad JSON gives an empty map, and a NaN value, which JSON can't hold, is left out of the
        // output.
        assertTrue("not json".json2MapSafety().isEmpty())
        assertEquals("""{"a":1}""", mapOf<String, Any>("a" to 1, "b" to Double.NaN).map2JsonSafety())
        LanguageManager.getInstance().update("fr")
        // After update to fr this key still gives Exit game, and an unknown key comes back
        // unchanged as itself.
        assertEquals("Exit game", LanguageManager.getInstance().getString("dhu_login_exit_title"))
        assertEquals("no_such_key", LanguageManager.getInstance().getString("no_such_key"))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun toolsFontsClicksAndLookUps() {
        val inner = LinearLayout(activity).apply { addView(Button(activity)) }
        val root = LinearLayout(activity).apply { addView(TextView(activity)); addView(inner) }
        // addFont walks into nested groups, so the Button inside inner gets the shared typeface
        // too; removeFont sets them all back to null.
        root.addFont()
        assertNotNull((inner.getChildAt(0) as TextView).typeface)
        assertEquals(com.dh.ulibrary.common.utils.typeface, (root.getChildAt(0) as TextView).typeface)
        root.removeFont()
        assertNull((inner.getChildAt(0) as TextView).typeface)
        var clicks = 0
        root.onClick { clicks++ }
        root.performClick()
        root.performClick()
        // The second click, made at once, is ignored; after 510 ms of real time the third click
        // counts.
        assertEquals(1, clicks)
        Thread.sleep(510)
        root.performClick()
        assertEquals(2, clicks)
        assertEquals(R.drawable.dhusdk_ulibrary_loading, "dhusdk_ulibrary_loading".getDrawableId())
        // An unknown resource name gives 0 instead of throwing.
        assertEquals(0, "no_such_string".getStringId())
        assertEquals("Exit game", "dhu_login_exit_title".getResString(activity))
        // The xhdpi qualifier sets density 2, so 10 dp is 20 px and 20 px is 10 dp.
        assertEquals(listOf(20, 10), listOf(10.dp2px(), 20.px2dp()))
    }

    @Test
    fun drawablesKeepTheAskedSize() {
        val id = R.drawable.dhusdk_ulibrary_loading
        // With height -1 only the width is fixed, and this image comes out 96 by 96 with bounds to
        // match.
        val ratio = DrawableUtils.getDrawable(activity, id, 96f, -1f) as BitmapDrawable
        assertEquals(listOf(96, 96, 96), listOf(ratio.bitmap.width, ratio.bitmap.height, ratio.bounds.height()))
        val sized = DrawableUtils.getDrawable(activity, id, 96f, 30f) as BitmapDrawable
        assertEquals(listOf(96, 30), listOf(sized.bitmap.width, sized.bitmap.height))
        // Nine-patch and pressed drawables take the asked 96 by 30, and the pressed state selects
        // a different drawable from the normal one.
        val nine = DrawableUtils.getNineDrawable(activity, id, 96f, 30f)!!
        assertEquals(listOf(96, 30), listOf(nine.bounds.width(), nine.bounds.height()))
        val pressed = DrawableUtils.getPressedNineDrawable(activity, id, id, 96f, 30f) as StateListDrawable
        pressed.state = intArrayOf(android.R.attr.state_pressed)
        val down = pressed.current
        pressed.state = intArrayOf()
        assertNotEquals(down, pressed.current)
    }

    @Test
    fun strokeTextAndLoadingViews() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.stroke_color, "#FF0000")
            .addAttribute(R.attr.stroke_width, "3px")
            .build()
        val view = BaseStrokeTextView(activity, attrs).apply { text = "Hi"; layoutParams = ViewGroup.LayoutParams(100, 40) }
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 40, android.graphics.Bitmap.Config.ARGB_8888))
        view.measure(0, 0)
        view.layout(0, 0, 100, 40)
        view.draw(canvas)
        // The private backgroundText copy carries the text, the stroke colour, the 3 px width and
        // the STROKE style taken from the attributes.
        val copy = BaseStrokeTextView::class.java.getDeclaredField("backgroundText").apply { isAccessible = true }.get(view) as TextView
        assertEquals(listOf("Hi", 0xFFFF0000.toInt(), 3f, Paint.Style.STROKE),
            listOf(copy.text.toString(), copy.currentTextColor, copy.paint.strokeWidth, copy.paint.style))
        // a fixed-size view is drawn again after setText without being measured
        view.text = "Hey"
        assertFalse(view.isLayoutRequested)
        view.draw(canvas)
        assertEquals("Hey", copy.layout.text.toString())
        LoadingHelper.show(activity)
        val loading = ShadowDialog.getLatestDialog() as LoadingDialog
        // The loading dialog is fullscreen and stays up on a back press until LoadingHelper.hide.
        assertTrue(loading.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        loading.onBackPressed()
        assertTrue(loading.isShowing)
        LoadingHelper.hide()
        assertFalse(loading.isShowing)
    }

    @Test
    fun webViewLimitsTheFilesTheChooserHandsBack() {
        val webView = DhWebView(activity)
        val client = DhWebChromeClient()
        webView.webChromeClient = client
        // Caps the album at 2: the chooser asks for multiple selection, and of the three URIs
        // returned only the first two reach the callback.
        webView.updateMaxAlbum(2)
        var handed: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Returning true takes over the callback, and the chooser is started for a result.
        assertTrue(client.onShowFileChooser(webView, ValueCallback { handed = it }, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val clip = ClipData.newRawUri("files", Uri.parse("content://f/1")).apply {
            addItem(ClipData.Item(Uri.parse("content://f/2")))
            addItem(ClipData.Item(Uri.parse("content://f/3")))
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf("content://f/1", "content://f/2"), handed!!.map { it.toString() })
    }
}
