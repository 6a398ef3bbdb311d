/*
 * Sends GET and POST requests through a replaceable IHttpRequest and delivers the result to an
 * IHttpCallback<T> by posting to CommonUtil.getMainHandler. When httpPluginWrapper is set, each
 * public method tries it first and repeats the request on httpPlugin only if the wrapper's request
 * returns the string "false". The private helpers turn the maps into JSON strings and pass an
 * internal callback. On success, that callback either hands the raw text through or uses Gson to
 * parse it into the T taken from the caller's callback class.
 */
package com.dh.ulibrary.common.utils

import com.dh.ulibrary.internal.log.LogUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object HttpHelper {

    @JvmStatic
    var httpPlugin: IHttpRequest = OkhttpPlugin()

    /**
     * This transport is tried before httpPlugin; returning "false" from request declines the call,
     * and any other return value counts as handled.
     */
    @JvmStatic
    var httpPluginWrapper: IHttpRequest? = null
        set(value) {
            field = value
            LogUtils.d("设置了 wrapper")
        }

    /**
     * Both attempts share one callback, so if a wrapper reports through it and also returns
     * "false", the caller hears twice.
     */
    fun <T> get(
        url: String,
        header: Map<String, String>? = null,
        params: Map<String, String>? = null,
        callback: IHttpCallback<T>
    ) {
        if (httpPluginWrapper != null) {
            LogUtils.d("wrapper 不为空")
            if (getInternal(
                    httpPluginWrapper!!,
                    url,
                    header,
                    params,
                    callback
                ) == "false"
            ) {
                LogUtils.d("wrapper 不为空，但是 C# return false")
                getInternal(httpPlugin, url, header, params, callback)
            }
        } else {
            LogUtils.d("wrapper 为空")
            getInternal(httpPlugin, url, header, params, callback)
        }
    }

    /**
     * Returns the plugin's own result, which get compares with "false"; a null header or params
     * map is sent as an empty string instead of JSON.
     */
    private fun <T> getInternal(
        httpPlugin: IHttpRequest,
        url: String,
        header: Map<String, String>? = null,
        params: Map<String, String>? = null,
        callback: IHttpCallback<T>
    ): String {
        return httpPlugin.request(
            "get",
            url,
            header?.map2JsonSafety() ?: "",
            params?.map2JsonSafety() ?: "",
            object :
                IInternalHttpCallback {

                override fun onSuccess(data: String) {
                    // Everything inside the post, including type lookup, parsing and the callback,
                    // runs later on the handler, not on the thread that called onSuccess.
                    CommonUtil.getMainHandler.post {
                        // Resolve T from the generic interface the callback implements
                        val type: Type = ((callback.javaClass.genericInterfaces[0]) as ParameterizedType).actualTypeArguments[0]
                        // The cast needs the callback's first interface to be parameterized, as
                        // with object : IHttpCallback<User>. When T is String the body is passed
                        // through verbatim, so the unchecked data as T holds.
                        if (type == String::class.java) {
                            callback.onSuccess(data as T)
                        } else {
                            val gson = Gson()
                            // Malformed text throws JsonSyntaxException, a JsonParseException, and
                            // so ends in the null branch; other exceptions are not caught.
                            val result: T? = try { gson.fromJson<T>(data, type) } catch (e: JsonParseException) { null }
                            // A body that Gson turns into null, or cannot parse, is reported as
                            // failure code -1 instead of success.
                            if (result != null) {
                                callback.onSuccess(result)
                            } else {
                                callback.onFailed(
                                    ApiException(
                                        -1,
                                        "data format error"
                                    )
                                )
                            }
                        }
                    }

                }

                // The plugin's code and message are kept as they are, while unparseable bodies get
                // -1.
                override fun onFailed(code: Int, msg: String) {
                    CommonUtil.getMainHandler.post {
                        callback.onFailed(ApiException(code, msg))
                    }
                }
            })
    }

    fun <T> post(
        url: String,
        header: Map<String, String>? = null,
        body: Map<String, Any>? = null,
        callback: IHttpCallback<T>
    ) {
        if (httpPluginWrapper != null) {
            LogUtils.d("wrapper 不为空")
            if (postInternal(
                    httpPluginWrapper!!,
                    url,
                    header,
                    body,
                    callback
                ) == "false"
            ) {
                LogUtils.d("wrapper 不为空，但是 C# return false")
                postInternal(httpPlugin, url, header, body, callback)
            }
        } else {
            LogUtils.d("wrapper 为空")
            postInternal(httpPlugin, url, header, body, callback)
        }
    }

    private fun <T> postInternal(
        httpPlugin: IHttpRequest,
        url: String,
        header: Map<String, String>? = null,
        body: Map<String, Any>? = null,
        callback: IHttpCallback<T>
    ): String {
        return httpPlugin.request(
            "post",
            url,
            header?.map2JsonSafety() ?: "",
            body?.map2JsonSafety() ?: "",
            object :
                IInternalHttpCallback {

                override fun onSuccess(data: String) {
                    CommonUtil.getMainHandler.post {
                        // Resolve T from the generic interface the callback implements
                        val type: Type = ((callback.javaClass.genericInterfaces[0]) as ParameterizedType).actualTypeArguments[0]
                        if (type == String::class.java) {
                            callback.onSuccess(data as T)
                        } else {
                            val gson = Gson()
                            // Gson returns null for an empty body, so an empty response reaches
                            // onFailed with -1 unless T is String.
                            val result: T? = try { gson.fromJson<T>(data, type) } catch (e: JsonParseException) { null }
                            if (result != null) {
                                callback.onSuccess(result)
                            } else {
                                callback.onFailed(
                                    ApiException(
                                        -1,
                                        "data format error"
                                    )
                                )
                            }
                        }
                    }

                }

                override fun onFailed(code: Int, msg: String) {
                    CommonUtil.getMainHandler.post {
                        callback.onFailed(ApiException(code, msg))
                    }
                }
            })
    }

}
