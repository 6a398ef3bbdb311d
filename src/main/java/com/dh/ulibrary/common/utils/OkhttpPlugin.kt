/*
 * Wraps one shared OkHttpClient to send GET requests and JSON POST requests, either synchronously
 * or asynchronously, and implements the string-based IHttpRequest entry point. Every call first
 * passes the body-level logging interceptor and then ReportInterceptor; both are installed once in
 * init and shared by all calls. The GET variants build a query string with spellGetParams and
 * append it after "?". The POST variants serialize the body map into one JSON object. The async
 * variants deliver results through CommonUtil.getMainHandler, while the sync variants return text
 * and let IOException reach the caller.
 */
package com.dh.ulibrary.common.utils

import android.text.TextUtils
import com.dh.ulibrary.internal.log.LogUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

class OkhttpPlugin : IHttpRequest {
    /**
     * 日志拦截器
     */
    private val logInterceptor: HttpLoggingInterceptor
    /**
     * OkHttpClient实例
     */
    private val okHttpClient: OkHttpClient

    init {
        // Each line the logger emits goes to LogUtils.d with an "http-info ==> " prefix; level
        // BODY prints request and response lines, headers and full bodies.
        logInterceptor = HttpLoggingInterceptor { s -> LogUtils.d("http-info ==> $s") }
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        //OkHttpClient对象的创建使用构造者模式
        okHttpClient = OkHttpClient().newBuilder()
                .addInterceptor(logInterceptor)
                .addInterceptor(ReportInterceptor())
                .build()
    }

    /**
     * <p>方法名:get</p>
     * <p>方法解释:异步请求</p>
     *
     * @param url      请求地址
     * @param header   请求头
     * @param params   请求参数
     * @param callback 回调
     */
    operator fun get(
        url: String, header: Map<String, String>? = null,
        params: Map<String, String>? = null, callback: IInternalHttpCallback
    ) {
        var url = url
        //创建参数字符串
        val paramsStr = spellGetParams(params)
        //如果参数字符串非空, 则HOST添加在?跟随参数
        if (!TextUtils.isEmpty(paramsStr)) url = "$url?$paramsStr"
        //构建请求，创建Call对象
        val builder: Request.Builder = Request.Builder().url(url).get()
        // Header values are URL-encoded as UTF-8 before sending, so "a b" goes out as "a+b"; keys
        // are used as given, and addHeader keeps repeated names instead of replacing them.
        if (header != null) for ((key, value) in header) builder.addHeader(
            key,
            URLEncoder.encode(value, "utf-8")
        )
        // The call is queued on OkHttp's dispatcher threads, so both callback methods below run
        // off the caller's thread.
        val call: Call = okHttpClient.newCall(builder.build())
        //将Call加入队列, 准备异步请求, 同时传入回调
        call.enqueue(object : Callback {
            // This path means no response was received, so it is reported as code -1 with the
            // exception message, or "" when there is none.
            override fun onFailure(call: Call?, e: IOException?) {
                CommonUtil.getMainHandler.post {
                    callback.onFailed(
                        -1,
                        e?.message ?: ""
                    )
                }
            }

            // The response is handed to the main handler unread, so body.string() reads the
            // network stream on that handler's thread.
            override fun onResponse(call: Call?, response: Response) {
                CommonUtil.getMainHandler.post {
                    try {
                        if (response.isSuccessful) {
                            val body: ResponseBody? = response.body()
                            // string() reads the whole body and closes it; a null body is
                            // delivered as "".
                            callback.onSuccess(body?.string() ?: "")
                        } else {
                            // For a non-2xx status the response is closed first; code() and
                            // message() are still available because they come from the status
                            // line, not the body.
                            response.close()
                            callback.onFailed(
                                response.code(),
                                response.message()
                            )
                        }
                    } catch (e: Exception) {
                        // Any exception thrown while reading the body or inside the callback is
                        // folded into onFailed with code -1.
                        callback.onFailed(-1, e.message ?: "")
                    }
                }
            }
        })
    }

    /**
     * <p>方法名:getSync</p>
     * <p>方法解释:同步请求</p>
     *
     * @param url    请求地址
     * @param header 请求头
     * @param params 请求参数
     * @return 同步请求返回内容
     */
    @Throws(IOException::class)
    fun getSync(
        url: String, header: Map<String, String>? = null,
        params: Map<String, String>? = null
    ): String? {
        var url = url
        //获取请求参数字符串键值对
        val paramsStr = spellGetParams(params)
        //若参数非空，则拼接初请求 URL
        if (!TextUtils.isEmpty(paramsStr)) url = "$url?$paramsStr"
        //创建请求构造对象
        val builder: Request.Builder = Request.Builder().url(url)
        //若请求头非空，供拼接进构造者对象
        if (header != null) for ((key, value) in header) builder.addHeader(
            key,
            URLEncoder.encode(value, "utf-8")
        )
        //创建call实例
        val call: Call = okHttpClient.newCall(builder.build())
        //同步方式请求, Response自动关闭
        call.execute().use { response ->
            //如果响应成功, 获取返回值
            return if (response.isSuccessful) {
                // A 2xx response yields its body text; use() closes the response once the method
                // returns.
                val body: ResponseBody? = response.body()
                body?.string()
            } else {
                // For a non-2xx status the caller gets the reason phrase, e.g. "Not Found", in
                // place of a body, with no status code attached.
                response.message()
            }
        }
    }

    /**
     * Sends the map as one JSON object with content type application/json; putOpt skips entries
     * whose value is null, so {a=1, b=null} is sent as {"a":1}, and a null or empty map is sent as
     * "{}".
     */
    fun post(
        url: String,
        header: Map<String, String>? = null,
        body: Map<String, Any?>? = null,
        callback: IInternalHttpCallback
    ) {
        val jsonObject = JSONObject()
        body?.forEach { (key, value) -> // Post请求的参数
            jsonObject.putOpt(key, value)
        }
        //创建RequestBody对象
        val requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), jsonObject.toString())
        val builder: Request.Builder = Request.Builder().url(url).post(requestBody)
        if (header != null) for ((key, value) in header) builder.addHeader(
            key,
            URLEncoder.encode(value, "utf-8")
        )
        //创建call对象
        val call: Call = okHttpClient.newCall(builder.build())
        //将call放入队列, 发起异步请求
        call.enqueue(object : Callback {
            // Failure and response handling match get: results reach the callback through the main
            // handler, and transport errors use code -1.
            override fun onFailure(call: Call?, e: IOException?) {
                CommonUtil.getMainHandler.post {
                    callback.onFailed(
                        -1,
                        e?.message ?: ""
                    )
                }
            }

            override fun onResponse(call: Call?, response: Response) {
                CommonUtil.getMainHandler.post {
                    try {
                        if (response.isSuccessful) {
                            val body: ResponseBody? = response.body()
                            callback.onSuccess(body?.string() ?: "")
                        } else {
                            response.close()
                            callback.onFailed(
                                response.code(),
                                response.message()
                            )
                        }
                    } catch (e: Exception) {
                        callback.onFailed(-1, e.message ?: "")
                    }
                }
            }
        })
    }

    /**
     * <p>方法名:postSync</p>
     * <p>方法解释:同步方法发送Post请求</p>
     *
     * @param url    服务器地址
     * @param header 请求头
     * @param body   请求体内容
     * @return 请求结果
     */
    @Throws(IOException::class, JSONException::class)
    fun postSync(
        url: String, header: Map<String, String>? = null,
        body: Map<String, Any?>? = null
    ): String? {
        // A NaN or infinite number in the map makes JSONObject reject it, which is why
        // JSONException is declared here.
        val jsonObject = JSONObject()
        body?.forEach { (key, value) -> // Post请求的参数
            jsonObject.putOpt(key, value)
        }
        //创建RequestBody对象
        val requestBody = RequestBody.create(MediaType.get("application/json; charset=utf-8"), jsonObject.toString())
        val builder: Request.Builder = Request.Builder().url(url).post(requestBody)
        if (header != null) for ((key, value) in header) {
            builder.addHeader(
                key,
                URLEncoder.encode(value, "utf-8")
            )
        }
        //创建call实例
        val call: Call = okHttpClient.newCall(builder.build())
        //以同步方式执行请求, Response自动关闭
        call.execute().use { response: Response ->
            //如果请求成功
            return if (response.isSuccessful) {
                //获取Body
                val responseBody: ResponseBody? = response.body()
                //获取字符串
                responseBody?.string()
            } else {
                // As in getSync, a non-2xx status returns only the reason phrase.
                response.message()
            }
        }
    }

    /**
     * <p>方法名:spellGetParams</p>
     * <p>方法解释:Get请求的参数拼接字符串辅助方法</p>
     *
     * @param params 参数
     * @return 拼接后字符串
     */
    private fun spellGetParams(params: Map<String, String>?): String {
        // Encodes each key and value, joins them as k=v pairs separated by "&" and drops the final
        // "&"; {a=1, b=2} gives "a=1&b=2", and a null or empty map gives "", which callers treat
        // as meaning no "?" is added.
        val sb = StringBuilder()
        if (params != null) for ((key, value) in params) {
            // 拼接好的键值对格式：key=value&, each part URL-encoded
            sb.append(URLEncoder.encode(key, "utf-8")).append("=").append(URLEncoder.encode(value, "utf-8")).append("&")
        }
        // 删除结尾多余的 & 符号
        if (sb.endsWith("&")) sb.deleteCharAt(sb.length - 1)
        return sb.toString()
    }

    override fun request(
        method: String,
        url: String,
        header: String,
        params: String,
        callback: IInternalHttpCallback
    ): String {
        // Only the exact lowercase strings "get" and "post" send anything. header and params are
        // JSON strings turned into maps by json2MapSafety and then cast without checking. The
        // returned "true" means only that the method returned; the outcome of the request arrives
        // through the callback.
        if (method == "get") {
            get(
                url,
                header.json2MapSafety() as Map<String, String>?,
                params.json2MapSafety() as Map<String, String>?,
                callback
            )
        } else if (method == "post") {
            post(url, header.json2MapSafety() as Map<String, String>?, params.json2MapSafety(), callback)
        }
        return "true"
    }

}
