/*
 * Surrounds each OkHttp call and builds a report of request line, headers, body, response line,
 * headers, body and elapsed time. The report is nested under "http_info", passed to callbackReport
 * and sent as JSON through ULogClient.sendHighEvent. needReport and callbackReport are open hooks,
 * so subclasses can choose which calls are reported and can see the same map that is sent.
 * Credential headers are masked, and a body is included as text only when a short prefix looks
 * like plain text. When the chain throws, a report carrying the stack trace is sent and the same
 * exception is rethrown.
 */
package com.dh.ulibrary.common.utils

import android.util.Log
import com.dh.ulibrary.model.ulog.ULogClient
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset

/**
 *@文件描述:  Http拦截上报
 *
 */
open class ReportInterceptor : Interceptor {
    /**
     * Keys of the inner report map, which is nested under KEY_HTTP_INFO before it is serialized.
     */
    object ReportKey {
        const val KEY_MODULE = "module"
        const val KEY_HTTP_INFO = "http_info"
        const val KEY_RECEIVED_RESPONSE_TIME = "received_response_time"
        const val KEY_RESPONSE_BODY = "response_body"
        const val KEY_RESPONSE_HEADERS = "response_headers"
        const val KEY_RESPONSE_MESSAGE = "response_message"
        const val KEY_RESPONSE_LINE = "response_line"
        const val KEY_REQUEST_HEADERS = "request_headers"
        const val KEY_REQUEST_LINE = "request_line"
        const val KEY_REQUEST_BODY = "request_body"
        const val KEY_PROTOCOL = "protocol"
        const val KEY_URL = "url"
        const val KEY_HTTP_CODE = "http_code"
        const val KEY_EXCEPTION_MESSAGE = "exception_message"
        const val KEY_METHOD = "method"
    }

    private val UTF8 = Charset.forName("UTF-8")
    private val binaryTips = "binary content"

    /**
     * Credentials stay out of the report: the values of these headers (named as toMultimap gives
     * them) are masked.
     */
    private val redactedHeaders = setOf("authorization", "proxy-authorization", "cookie", "set-cookie")

    /**
     * A masked header's whole value list is replaced by one placeholder entry, so neither the
     * values nor their count reach the report; all other headers pass through unchanged.
     */
    private fun redact(headers: Map<String?, List<String?>?>): Map<String?, List<String?>?> =
        headers.mapValues { if (it.key in redactedHeaders) listOf("██") else it.value }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originRequest = chain.request()
        // Timing starts before proceed, so the elapsed value covers the rest of the chain and the
        // network round trip.
        val requestTime = System.currentTimeMillis()
        try {
            val originResponse = chain.proceed(originRequest)
            if (needReport(originRequest, originResponse, null)) {
                val reportData: MutableMap<String, Any?> = handleRequest(originRequest)
                // Produces text such as "{protocol: http/1.1, http_code: 200, response_message:
                // OK}".
                reportData[ReportKey.KEY_RESPONSE_LINE] = "{protocol: " + originResponse.protocol() +
                        ", http_code: " + originResponse.code() + ", response_message: " +
                        originResponse.message() + "}"
                val responseHeadersMap: Map<String?, List<String?>?> =
                    originResponse.headers().toMultimap()
                if (responseHeadersMap.isNotEmpty()) {
                    reportData.put(ReportKey.KEY_RESPONSE_HEADERS, redact(responseHeadersMap))
                }
                val responseBody: ResponseBody? = originResponse.body()
                val headers = originResponse.headers()
                if (bodyEncoded(headers)) {
                    reportData[ReportKey.KEY_RESPONSE_BODY] = "encoded body"
                } else if (responseBody != null) {
                    val responseSource = responseBody.source()
                    // Buffering fills the source's buffer without consuming it, so the caller can
                    // still read the full body later; the whole body is held in memory for this.
                    responseSource.request(Long.MAX_VALUE) // Buffer the entire body.
                    val responseBuffer: Buffer = responseSource.buffer()
                    var charset = UTF8
                    val contentType: MediaType? = responseBody.contentType()
                    if (contentType != null) {
                        // The charset comes from Content-Type and falls back to UTF-8 when none is
                        // declared.
                        charset = contentType.charset(UTF8)
                    }
                    if (!isPlaintext(responseBuffer)) {
                        reportData[ReportKey.KEY_RESPONSE_BODY] = binaryTips
                    } else if (responseBody.contentLength() != 0L) {
                        reportData[ReportKey.KEY_RESPONSE_BODY] =
                            responseBuffer.clone().readString(charset)
                    }
                }
                // Measured after the body has been buffered, so the time includes downloading the
                // full body.
                val receivedResponseTime = System.currentTimeMillis() - requestTime
                reportData[ReportKey.KEY_RECEIVED_RESPONSE_TIME] = receivedResponseTime

                val reportMap = hashMapOf(
                    ReportKey.KEY_HTTP_INFO to reportData
                )
                callbackReport(reportMap)
                // The same map given to callbackReport is serialized with a new Gson instance for
                // every reported call.
                ULogClient.sendHighEvent(
                    ReportKey.KEY_HTTP_INFO,
                    CommonUtil.getUpFuncMessage(),
                    Gson().toJson(reportMap)
                )
            }
            return originResponse
        } catch (e: Exception) {
            // With no response, the report holds only the request data, the stack trace and the
            // elapsed time.
            if (needReport(originRequest, null, e)) {
                val reportData = handleRequest(originRequest)
                reportData[ReportKey.KEY_EXCEPTION_MESSAGE] = Log.getStackTraceString(e)
                val receivedResponseTime = System.currentTimeMillis() - requestTime
                reportData[ReportKey.KEY_RECEIVED_RESPONSE_TIME] = receivedResponseTime

                val reportMap = hashMapOf(ReportKey.KEY_HTTP_INFO to reportData)
                callbackReport(reportMap)
                ULogClient.sendHighEvent(
                    ReportKey.KEY_HTTP_INFO,
                    CommonUtil.getUpFuncMessage(),
                    Gson().toJson(reportMap)
                )
            }
            // Rethrowing keeps the failure visible to OkHttp and the caller; for async calls an
            // IOException reaches OkhttpPlugin's onFailure.
            throw e
        }
    }

    @Throws(IOException::class)
    private fun handleRequest(originRequest: Request): MutableMap<String, Any?> {
        // LinkedHashMap keeps insertion order, so the JSON lists the request fields before the
        // response fields.
        val reportData = LinkedHashMap<String, Any?>()
        val method = originRequest.method()
        val url = originRequest.url().url().toString()
        // java.net.URL's protocol is the scheme, such as "https", not the HTTP version.
        val protocol = originRequest.url().url().protocol
        val requestLine =
            "{method: $method, url: $url, protocol: $protocol}"
        reportData[ReportKey.KEY_REQUEST_LINE] = requestLine

        val requestHeadersMap = originRequest.headers().toMultimap()
        if (requestHeadersMap.isNotEmpty()) {
            reportData[ReportKey.KEY_REQUEST_HEADERS] = redact(requestHeadersMap)
        }
        val requestBody = originRequest.body()
        if (requestBody != null) {
            val requestBuffer = Buffer()
            // The body is serialized into a separate local buffer for the report; the chain writes
            // the body again when it sends the request.
            requestBody.writeTo(requestBuffer)
            var charset = UTF8
            val contentType = requestBody.contentType()
            if (contentType != null) {
                charset = contentType.charset(UTF8)
            }
            if (isPlaintext(requestBuffer)) {
                reportData[ReportKey.KEY_REQUEST_BODY] = requestBuffer.readString(charset)
            } else {
                reportData[ReportKey.KEY_REQUEST_BODY] = binaryTips
            }
        }
        return reportData
    }

    /** Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    private fun isPlaintext(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            // Samples at most 64 bytes and decodes up to 16 code points; an empty buffer leaves
            // the loop at once and counts as text.
            val byteCount = if (buffer.size < 64) buffer.size else 64
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                // Control characters other than whitespace mark the data as binary, so tabs and
                // newlines in JSON still count as text.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            // This is also reached when the 64-byte cut splits a multi-byte UTF-8 character, in
            // which case the body is reported as binary.
            return false // Truncated UTF-8 sequence.
        }

    }

    private fun bodyEncoded(headers: Headers): Boolean {
        // Any Content-Encoding other than "identity" (case-insensitive), such as gzip, makes the
        // body be reported only as "encoded body".
        val contentEncoding = headers.get("Content-Encoding")
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    /**
     * 是否需要上报
     *
     * @param originRequest 请求
     * @param originResponse 响应，若异常则为null
     * @param e 异常,若无异常则为null
     * @return true为需要上报,false表示不上报
     */
    open fun needReport(originRequest: Request, originResponse: Response?, e: Exception?): Boolean {
        // The default reports every call, both successful responses and exceptions.
        return true
    }

    /**
     * 回调上报逻辑
     *
     * @param reportDataMap 上报的数据
     */
    open fun callbackReport(reportDataMap: Map<String, Any?>) {

    }
}
