/*
 * A pluggable transport for HTTP calls; it reports the raw response text, or a code and message,
 * through IInternalHttpCallback.
 */
package com.dh.ulibrary.common.utils

/**
 * header and params are JSON objects as text. A wrapper returns "false" to hand the request on.
 */
interface IHttpRequest {
    fun request(method: String, url: String, header: String, params: String, callback: IInternalHttpCallback): String
}
