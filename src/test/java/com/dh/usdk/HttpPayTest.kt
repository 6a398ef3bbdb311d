/*
 * Exercises HttpHelper, OkhttpPlugin, ReportInterceptor, UlogModule and PayHelper against a local
 * MockWebServer under Robolectric. Asynchronous calls finish off the test thread, so each test
 * waits with await, which idles the main looper and polls a result list. Every callback turns its
 * outcome into a short string such as entity:n1 or failed:code:message, so a whole sequence can be
 * checked with one assertEquals.
 */
package com.dh.usdk

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.ApiException
import com.dh.ulibrary.common.utils.HttpHelper
import com.dh.ulibrary.common.utils.IHttpCallback
import com.dh.ulibrary.common.utils.IHttpRequest
import com.dh.ulibrary.common.utils.IInternalHttpCallback
import com.dh.ulibrary.common.utils.OkhttpPlugin
import com.dh.ulibrary.common.utils.ReportInterceptor
import com.dh.ulibrary.common.view.LoadingDialog
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.module.pay.internal.data.BasePayEntity
import com.dh.usdk.module.pay.internal.utils.PayHelper
import com.dh.usdk.module.ulog.UlogModule
import com.google.android.gms.ads.rewarded.RewardedAd
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HttpPayTest {
    private val unity = UnityTestSupport()
    /**
     * Binds to the loopback address on port 0, so the system picks a free port.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
    private val results = mutableListOf<String>()

    class Entity : BasePayEntity() {
        var name: String? = null
    }

    /**
     * Generic so that one class can serve callbacks of any entity type; it records ok or failed
     * strings.
     */
    private inner class Collect<T> : IHttpCallback<T> {
        override fun onSuccess(data: T) { results += "ok:$data" }
        override fun onFailed(apiException: ApiException) { results += "failed:${apiException.code}:${apiException.message}" }
    }

    private val entityCallback = object : IHttpCallback<Entity> {
        override fun onSuccess(data: Entity) { results += "entity:${data.name}" }
        override fun onFailed(apiException: ApiException) { results += "failed:${apiException.code}:${apiException.message}" }
    }

    @After
    fun tearDown() {
        HttpHelper.httpPluginWrapper = null
        server.shutdown()
        unity.close()
    }

    /** Lets the calls' threads and the main looper run, moving the clock by millis a round. */
    private fun await(count: Int, millis: Long = 0, list: List<*> = results) {
        // Gives up after 300 rounds without failing, so a timeout shows in the next assertion;
        // millis matters only where a retry waits on the clock, as in the pay checks.
        for (i in 0 until 300) {
            unity.idle(millis)
            if (list.size >= count) return
            Thread.sleep(10)
        }
    }

    @Test
    fun getAndPostReachTheServerAndParseTheAnswer() {
        server.enqueue(MockResponse().setBody("""{"name":"n1"}"""))
        server.enqueue(MockResponse().setBody("raw"))
        // Params go into the query form-encoded, so a b&c=d arrives as a+b%26c%3Dd, and the header
        // value a b arrives as a+b.
        HttpHelper.get(server.url("/g").toString(), mapOf("h" to "a b"), mapOf("p" to "1", "q" to "a b&c=d"), entityCallback)
        await(1)
        val get = server.takeRequest()
        assertEquals("/g?p=1&q=a+b%26c%3Dd", get.path)
        assertEquals("a+b", get.getHeader("h"))
        // The map body is sent as JSON, and a String callback gets the raw body without parsing.
        HttpHelper.post(server.url("/p").toString(), null, mapOf("k" to 2), object : IHttpCallback<String> {
            override fun onSuccess(data: String) { results += "string:$data" }
            override fun onFailed(apiException: ApiException) {}
        })
        await(2)
        assertEquals("""{"k":2}""", server.takeRequest().body.readUtf8())
        assertEquals(listOf("entity:n1", "string:raw"), results)
    }

    @Test
    fun failuresBecomeApiExceptions() {
        server.enqueue(MockResponse().setResponseCode(500).setStatus("HTTP/1.1 500 Boom"))
        server.enqueue(MockResponse().setBody(""))
        server.enqueue(MockResponse().setBody("not json"))
        HttpHelper.get(server.url("/e").toString(), callback = Collect<Entity>())
        await(1)
        HttpHelper.get(server.url("/n").toString(), callback = entityCallback)
        await(2)
        HttpHelper.get(server.url("/m").toString(), callback = entityCallback)
        await(3)
        // Port 1 on loopback refuses the connection, which gives -1 with a system-dependent
        // message, so only the prefix is checked.
        HttpHelper.get("http://127.0.0.1:1/", callback = entityCallback)
        await(4)
        // A 500 gives code 500 with the status text Boom as its message; an empty or non-JSON body
        // for an entity callback gives -1 data format error.
        assertEquals(listOf("failed:500:Boom", "failed:-1:data format error", "failed:-1:data format error"), results.take(3))
        assertTrue(results[3].startsWith("failed:-1:"))
    }

    @Test
    fun wrapperHandlesOrHandsOn() {
        val seen = mutableListOf<String>()
        var answer = "true"
        // A wrapper that returns the string true has handled the request, so the server sees
        // nothing, and the synchronous count check proves the wrapper runs first; false passes the
        // request on to the normal client.
        HttpHelper.httpPluginWrapper = object : IHttpRequest {
            override fun request(method: String, url: String, header: String, params: String, callback: IInternalHttpCallback): String {
                seen += "$method $url $params"
                return answer
            }
        }
        HttpHelper.post(server.url("/w").toString(), null, mapOf("a" to 1), entityCallback)
        assertEquals(0, server.requestCount)
        answer = "false"
        server.enqueue(MockResponse().setBody("""{"name":"w"}"""))
        HttpHelper.post(server.url("/w").toString(), null, mapOf("a" to 1), entityCallback)
        await(1)
        assertEquals(2, seen.size)
        // The wrapper receives the lowercase method, the full URL and the params as JSON.
        assertEquals("post ${server.url("/w")} {\"a\":1}", seen[0])
        assertEquals(listOf("entity:w"), results)
    }

    @Test
    fun syncCallsReturnBodyOrMessage() {
        server.enqueue(MockResponse().setBody("body"))
        server.enqueue(MockResponse().setResponseCode(404).setStatus("HTTP/1.1 404 Missing"))
        val plugin = OkhttpPlugin()
        // getSync returns the body; postSync on a 404 returns the status message Missing instead
        // of a body, and a null map value is accepted.
        assertEquals("body", plugin.getSync(server.url("/s").toString(), params = mapOf("q" to "1")))
        assertEquals("Missing", plugin.postSync(server.url("/s").toString(), body = mapOf("a" to null)))
    }

    @Test
    fun reportInterceptorReportsEachCall() {
        val reports = mutableListOf<Map<*, *>>()
        // The interceptor passes each exchange's details under KEY_HTTP_INFO; the test keeps only
        // that inner map.
        val client = OkHttpClient.Builder().addInterceptor(object : ReportInterceptor() {
            override fun callbackReport(reportDataMap: Map<String, Any?>) {
                reports += reportDataMap[ReportKey.KEY_HTTP_INFO] as Map<*, *>
            }
        }).build()
        server.enqueue(MockResponse().setBody("text"))
        // A raw-byte body and a br-encoded body are reported as binary content and encoded body
        // instead of their text.
        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(0, 1, 2, 3))))
        server.enqueue(MockResponse().setBody("zz").addHeader("Content-Encoding", "br"))
        val post = Request.Builder().url(server.url("/r")).header("x", "1").header("Authorization", "Bearer secret")
            .post(okhttp3.RequestBody.create(okhttp3.MediaType.get("text/plain"), "hi")).build()
        client.newCall(post).execute().close()
        client.newCall(Request.Builder().url(server.url("/b")).build()).execute().close()
        client.newCall(Request.Builder().url(server.url("/z")).build()).execute().close()
        // A refused connection still produces a report whose exception message names
        // ConnectException, even though execute throws.
        assertThrows(IOException::class.java) { client.newCall(Request.Builder().url("http://127.0.0.1:1/").build()).execute() }
        val first = reports[0]
        assertEquals("{method: POST, url: ${server.url("/r")}, protocol: http}", first[ReportInterceptor.ReportKey.KEY_REQUEST_LINE])
        assertEquals("hi", first[ReportInterceptor.ReportKey.KEY_REQUEST_BODY])
        val headers = first[ReportInterceptor.ReportKey.KEY_REQUEST_HEADERS] as Map<*, *>
        // Header names come back lowercased with values as lists, and the authorization value
        // appears only as the mask the assertion expects, never the token that was sent.
        assertEquals(listOf(listOf("1"), listOf("██")), listOf(headers["x"], headers["authorization"]))
        assertEquals("{protocol: http/1.1, http_code: 200, response_message: OK}", first[ReportInterceptor.ReportKey.KEY_RESPONSE_LINE])
        assertEquals("text", first[ReportInterceptor.ReportKey.KEY_RESPONSE_BODY])
        assertTrue(first.containsKey(ReportInterceptor.ReportKey.KEY_RECEIVED_RESPONSE_TIME))
        assertEquals("binary content", reports[1][ReportInterceptor.ReportKey.KEY_RESPONSE_BODY])
        assertEquals("encoded body", reports[2][ReportInterceptor.ReportKey.KEY_RESPONSE_BODY])
        assertTrue((reports[3][ReportInterceptor.ReportKey.KEY_EXCEPTION_MESSAGE] as String).contains("ConnectException"))
    }

    @Test
    fun ulogModulePostsWarningsAndReportEventsToItsAddress() {
        // The address is removed before init, so the first warning finds none and is dropped;
        // single on tag below shows it was never posted later.
        UsdkInfoManager.instance.urlConfigs.remove("ulog_addr")
        unity.init()
        assertSame(UlogModule.instance, ULogClient.client)
        ULogClient.sendWarningEvent("t", "f", "7", "no address")
        // A dispatcher answers every log post with an empty 200, because the number of posts isn't
        // known in advance.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        })
        // Setting the address at runtime takes effect at once, because send looks it up for each
        // event.
        unity.activity.setConfigUrl("""{"ulog_addr":"${server.url("/log")}"}""")
        ULogClient.sendWarningEvent("t", "f", "7", "d")
        unity.call("advertising_addAd", """{"advertising_type":"reward","advertising_id":"u1"}""", "OnAdd")
        unity.send("advertising_showAd", """{"advertising_type":"reward","advertising_id":"u1"}""", "OnShow")
        unity.idle(RewardedAd.PLAY_MILLIS)
        // Each event already sent read the address when it was sent, so removing it now stops only
        // later posts.
        UsdkInfoManager.instance.urlConfigs.remove("ulog_addr")
        val posted = mutableListOf<JSONObject>()
        // Reads posted bodies until the ad_admob event appears; takeRequest returns null after
        // five seconds, and the !! then fails the test.
        while (posted.none { it.optString("event_name") == "ad_admob" }) {
            posted += JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        }
        val warning = posted.single { it.has("tag") }
        assertEquals(listOf("t", "f", "7", "d"), listOf("tag", "func_name", "code", "data").map { warning.getString(it) })
        val paid = posted.single { it.optString("event_name") == "ad_admob" }
        assertEquals("u1", JSONObject(paid.getString("event_info")).getString("adUnitId"))
        assertEquals(unity.activity.packageName, paid.getJSONObject("game_info").getString("bundle_id"))
        assertTrue(paid.getJSONObject("client_info").has("android_id"))
    }

    /**
     * Records every funcFinished as name:code:msg and points the pay address at the server's /pay
     * path.
     */
    private fun payResults(): MutableList<String> {
        val pay = mutableListOf<String>()
        ListenerNotifier.getInstance().setFuncCallback { name, code, msg -> pay += "$name:$code:$msg" }
        unity.activity.setConfigUrl("""{"upay_addr":"${server.url("/pay")}"}""")
        return pay
    }

    @Test
    fun checkPayResultPollsUntilPaid() {
        val pay = payResults()
        // The sid is given as the string 7 and is sent as the number 7 in the check body.
        unity.activity.createRole("""{"sid":"7","accountId":"acc","userId":"u1"}""")
        server.enqueue(MockResponse().setBody("""{"code":1}"""))
        server.enqueue(MockResponse().setBody("""{"code":0}"""))
        PayHelper.checkPayResult("google", "o1", autoCallback = true)
        // The first answer, code 1, is not paid, so the check asks again; moving the clock 100 ms
        // each round lets it retry until code 0 arrives.
        await(1, 100, pay)
        assertEquals(listOf("pay_pay:0:pay success"), pay)
        val check = server.takeRequest()
        assertEquals("/pay/client_check_payment/google", check.path)
        val body = JSONObject(check.body.readUtf8())
        // third_receipt and order_create were never passed, so they go out as an empty string and
        // false.
        assertEquals(listOf("acc", "u1", 7, "o1", "", false, unity.activity.packageName),
            listOf("account", "uid", "sid", "order_id", "third_receipt", "order_create", "package").map { body.get(it) })
        // The loading dialog shown during the check is dismissed once the check ends.
        assertFalse((ShadowDialog.getLatestDialog() as LoadingDialog).isShowing)
    }

    @Test
    fun checkPayResultFailsAfterThreeAnswersOrWithoutSid() {
        val pay = payResults()
        repeat(3) { server.enqueue(MockResponse().setBody("""{"code":1}""")) }
        unity.activity.createRole("""{"sid":"7"}""")
        PayHelper.checkPayResult("google", "o1", autoCallback = true)
        await(1, 100, pay)
        assertEquals(listOf("pay_pay:-1:pay failed"), pay)
        // Three code-1 answers end the polling in failure after exactly three requests.
        assertEquals(3, server.requestCount)
        UsdkInfoManager.instance.roleInfo.clear()
        pay.clear()
        PayHelper.checkPayResult("google", "o2", autoCallback = true)
        // With no role info there is no sid, so the check fails without any request, even after 7
        // seconds of clock.
        unity.idle(7000)
        assertEquals(listOf("pay_pay:-1:pay failed"), pay)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun prepayPostsTheOrderAndHandsOnTheEntity() {
        payResults()
        server.enqueue(MockResponse().setBody("""{"name":"prepaid"}"""))
        PayHelper.prepay("google", "o1", mapOf("order_id" to "o9", "extra" to 1), entityCallback)
        await(1)
        val request = server.takeRequest()
        assertEquals("/pay/prepay/google", request.path)
        val body = JSONObject(request.body.readUtf8())
        // The body holds only package and the map's entries, so order_id is the map's o9 rather
        // than the o1 argument.
        assertEquals(listOf(unity.activity.packageName, "o9", 1, 3), listOf(body["package"], body["order_id"], body["extra"], body.length()))
        assertEquals(listOf("entity:prepaid"), results)
        val handed = mutableListOf<Entity?>()
        val prepayCallback = object : PayHelper.PrepayCallback<Entity> {
            override fun onResult(data: Entity?) { handed += data }
        }
        server.enqueue(MockResponse().setBody("""{"name":"typed"}"""))
        // The PrepayCallback form gets the parsed entity through onResult instead of success and
        // failure calls.
        PayHelper.prepay("google", "o1", null, prepayCallback)
        await(1, list = handed)
        assertEquals("typed", handed.single()!!.name)
        UsdkInfoManager.instance.urlConfigs.remove("upay_addr")
        PayHelper.prepay("google", "o1", null, prepayCallback)
        // Without upay_addr both forms answer at once, before any await: PrepayCallback with null
        // and IHttpCallback with -1 url is empty.
        assertNull(handed[1])
        PayHelper.prepay("google", "o1", null, entityCallback)
        assertEquals("failed:-1:url is empty", results.last())
    }
}
