/*
 * Asks a configured pay server to create a third-party order ("prepay") and then polls it for the
 * payment result. One prepay form parses the JSON reply into the entity type named by the caller's
 * PrepayCallback; the other hands the reply to an IHttpCallback. checkPayResult posts a
 * CheckMessage to a main-looper Handler. The handler runs one check and, if it does not succeed,
 * increments the message's attempt counter and posts again after 2000 ms. Loading is shown and
 * hidden unless isHideLoading is set, and PayCallback is notified only when autoCallback is set.
 */
package com.dh.usdk.module.pay.internal.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.utils.ApiException
import com.dh.ulibrary.common.utils.CommonUtil
import com.dh.ulibrary.common.utils.HttpHelper
import com.dh.ulibrary.common.utils.IHttpCallback
import com.dh.ulibrary.common.view.LoadingHelper
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.ulibrary.model.ulog.ULogClient
import com.dh.usdk.module.pay.internal.PayCallback
import com.dh.usdk.module.pay.internal.data.BasePayEntity
import com.dh.usdk.module.pay.internal.data.CheckData
import com.google.gson.Gson
import java.lang.reflect.ParameterizedType
import kotlin.jvm.JvmStatic

object PayHelper {
    private const val MAX_TIMES = 3
    private const val DELAY_TIME = 2000L
    /**
     * All polling runs on the main thread. Message 1 shows loading and attempts 1 to 3 each make a
     * request; e.g. attempt 3 fails, so time becomes 4 and that message ends polling with a
     * failure.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { handlerMessage ->
        val checkMessage = handlerMessage.obj as CheckMessage
        if (checkMessage.time == 1 && !checkMessage.isHideLoading) {
            LoadingHelper.show(UsdkInfoManager.instance.activity)
        }
        if (checkMessage.time > MAX_TIMES) {
            if (!checkMessage.isHideLoading) {
                LoadingHelper.hide()
            }
            // 3次轮训结束，回调失败
            if (checkMessage.autoCallback) {
                // The caller's callback is not invoked on this path; it is only called after a
                // successful check.
                PayCallback.payFailed("pay failed")
            }
            return@Callback true
        }
        // 发起定时轮询
        checkPayResultOnce(
            checkMessage.channelName,
            checkMessage.orderId,
            checkMessage.ext
        ) { checkData ->
            if (checkData != null && checkData.isSuccessful) {
                if (!checkMessage.isHideLoading) {
                    LoadingHelper.hide()
                }
                if (checkMessage.callback != null) {
                    checkMessage.callback!!.invoke(checkData)
                }
                // 轮训成功，回调成功
                if (checkMessage.autoCallback) {
                    PayCallback.paySuccess("pay success")
                }
                // Returning without posting again ends the polling.
                return@checkPayResultOnce
            }

            // The same CheckMessage is changed here, and its new count is passed into a fresh
            // message below.
            checkMessage.time++

            checkPayResult(
                checkMessage.channelName,
                checkMessage.orderId,
                checkMessage.ext,
                checkMessage.callback,
                checkMessage.time,
                checkMessage.autoCallback,
                DELAY_TIME,
                checkMessage.isHideLoading
            )
        }
        // Returning true marks the message as consumed by this callback.
        true
    })

    /**
     * 用于请求生成第三方订单接口
     */
    @JvmStatic
    fun <T : BasePayEntity> prepay(
        channelName: String,
        orderId: String,
        ext: Map<String, Any>? = null,
        callback: PrepayCallback<T>
    ) {
        val prepayUrl = getPrepayUrl(channelName)
        if (TextUtils.isEmpty(prepayUrl)) {
            // With no configured URL no request is made, and the caller gets null straight away.
            callback.onResult(null)
            return
        }

        val params = mutableMapOf<String, Any>(
            "package" to UsdkInfoManager.instance.usdkId,
            "order_id" to orderId
        ).apply {
            // ext is added last, so an ext entry named "package" or "order_id" replaces the
            // default value.
            ext?.let { putAll(ext) }
        }
        HttpHelper.post(prepayUrl, null, params, object : IHttpCallback<String> {
            // The callback's class must list PrepayCallback with a concrete type argument as its
            // first interface, e.g. an object : PrepayCallback<SomeEntity>, otherwise the cast to
            // ParameterizedType fails.
            override fun onSuccess(data: String) {
                // The entity type is read from the caller's PrepayCallback, as HttpHelper reads an IHttpCallback's.
                val type = (callback.javaClass.genericInterfaces[0] as ParameterizedType).actualTypeArguments[0]
                callback.onResult(Gson().fromJson<T>(data, type))
            }

            override fun onFailed(apiException: ApiException) {
                // A failed request reaches the caller only as a null result; the ApiException is
                // not passed on.
                callback.onResult(null)
            }
        })
    }

    @JvmStatic
    fun <T : BasePayEntity> prepay(
        channelName: String,
        orderId: String,
        ext: Map<String, Any>? = null,
        callback: IHttpCallback<T>
    ) {
        val prepayUrl = getPrepayUrl(channelName)
        if (TextUtils.isEmpty(prepayUrl)) {
            LogUtils.e("url is empty")
            val message = CommonUtil.getUpFuncMessage()
            ULogClient.sendHighEvent("module_pay", message, "url is empty")
            // Unlike the other prepay form, an empty URL is logged and reported before failing
            // with code -1.
            callback.onFailed(ApiException(-1, "url is empty"))
            return
        }

        val params = mutableMapOf<String, Any>(
            "package" to UsdkInfoManager.instance.usdkId,
            "order_id" to orderId
        ).apply {
            ext?.let { this.putAll(it) }
        }

        // Parsing into T and the choice of success or failure are left to HttpHelper and the
        // caller's IHttpCallback.
        HttpHelper.post(prepayUrl, null, params, callback)
    }

    /**
     * Joins the "upay_addr" base and the channel with exactly one slash, e.g. base "abc" or "abc/"
     * with channel "card" both give "abc/prepay/card"; a null or empty base gives "".
     */
    private fun getPrepayUrl(channelName: String): String {
        val baseUrl = UsdkInfoManager.instance.getUrlConfigUrl("upay_addr")
        if (TextUtils.isEmpty(baseUrl)) {
            return ""
        }

        val header = if (baseUrl?.endsWith("/") == true) {
            baseUrl
        } else {
            "$baseUrl/"
        }
        return header + "prepay/" + channelName
    }

    /**
     * Builds the check URL with the same slash rule, e.g. "abc" and "card" give
     * "abc/client_check_payment/card".
     */
    private fun getPayCheckUrl(channelName: String): String {
        val baseUrl = UsdkInfoManager.instance.getUrlConfigUrl("upay_addr")
        if (TextUtils.isEmpty(baseUrl)) {
            return ""
        }
        val header = if (baseUrl?.endsWith("/") == true) {
            baseUrl
        } else {
            "$baseUrl/"
        }
        return header + "client_check_payment/" + channelName
    }

    @JvmStatic
    fun checkPayResult(
        channelName: String,
        orderId: String,
        ext: Map<String, Any>? = null,
        callback: ((CheckData?) -> Unit)? = null,
        time: Int = 1,
        autoCallback: Boolean = false,
        delayTime: Long = 0L,
        isHideLoading: Boolean = false
    ) {
        val message = CheckMessage(
            channelName,
            orderId,
            time,
            ext,
            callback,
            autoCallback,
            isHideLoading
        )
        // The default delay of 0 still defers the first check to a later turn of the main looper.
        mHandler.sendMessageDelayed(
            Message.obtain(mHandler, 291, message),
            delayTime
        )
    }

    private fun checkPayResultOnce(
        channelName: String,
        orderId: String,
        ext: Map<String, Any>?,
        callback: (CheckData?) -> Unit
    ) {
        val payCheckUrl = getPayCheckUrl(channelName)
        // Without role info holding "sid", the check yields null, which the handler counts as a
        // failed attempt and retries.
        if (!checkRoleInfoValid()) {
            callback.invoke(null)
            return
        }

        val roleInfo = UsdkInfoManager.instance.roleInfo
        val params = hashMapOf<String, Any>(
            "account" to roleInfo["accountId"].toString(),
            "uid" to roleInfo["userId"].toString(),
            "sid" to roleInfo["sid"].toString().toInt(),
            "order_id" to orderId,
            "third_receipt" to "",
            "order_create" to false,
            "package" to UsdkInfoManager.instance.usdkId
        ).apply {
            ext?.let { putAll(it) }
        }

        // HttpHelper parses the reply into CheckData; any failure is turned into null for the
        // handler.
        HttpHelper.post(payCheckUrl, null, params, object : IHttpCallback<CheckData> {
            override fun onSuccess(data: CheckData) {
                callback.invoke(data)
            }

            override fun onFailed(apiException: ApiException) {
                callback.invoke(null)
            }
        })
    }

    private fun checkRoleInfoValid(): Boolean {
        val roleInfo = UsdkInfoManager.instance.roleInfo
        var res = false
        // containsKey("sid") alone decides validity here, because a map holding that key is never
        // empty.
        if (roleInfo.isNotEmpty() && roleInfo.containsKey("sid")) {
            res = true
        }
        return res
    }

    /**
     * Receives the parsed prepay answer, or null when no request was made or it failed.
     */
    interface PrepayCallback<T : BasePayEntity> {
        fun onResult(data: T?)
    }

    /**
     * One payment check; time is the attempt number, from 1.
     */
    class CheckMessage(
        val channelName: String,
        val orderId: String,
        var time: Int,
        val ext: Map<String, Any>?,
        val callback: ((CheckData?) -> Unit)?,
        val autoCallback: Boolean,
        val isHideLoading: Boolean
    )
}
