/*
 * Keeps shared SDK state in one eagerly created singleton: the init permission map, a weak
 * reference to the game activity, the URL map and role info, all mutable by callers. Its getters
 * derive the id, sandbox flag and URLs from that state on every read, and gameActivity must be set
 * before activity is read.
 */
package com.dh.ulibrary

import android.app.Activity
import android.text.TextUtils
import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.log.LogUtils
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

class UsdkInfoManager private constructor() {
    //初始化usdk拿到的权限配置
    var initConfigs: MutableMap<String, Any> = hashMapOf()

    //游戏目标activity
    var gameActivity: WeakReference<Activity>? = null

    //地址配置
    var urlConfigs: MutableMap<String, Any> = linkedMapOf()

    //角色信息
    var roleInfo: MutableMap<String, Any> = linkedMapOf()

    //usdk id，当不传的时候默认为包名
    val usdkId: String
        get() {
            var usdkIdTemp: String? = ""
            try {
                // Asset data wins; the activity's package name is used only when that id is empty,
                // and an exception is logged rather than thrown.
                usdkIdTemp = ParameterManager.getInstance().assetsData.usdkId
                if (TextUtils.isEmpty(usdkIdTemp)) {
                    usdkIdTemp = gameActivity?.get()?.packageName
                }
            } catch (e: Exception) {
                LogUtils.e("get usdk id error", e)
            }
            return usdkIdTemp ?: ""
        }

    val isSandBox: Boolean
        get() = initConfigs["environment"] == 0

    val activity: Activity
        get() = gameActivity?.get()!!

    val loginCenterUrl: String
        get() {
            var configUrl = urlConfigs["vsn_addr"].toString()
            // Removes every space and ensures one trailing slash, so "a b" becomes "ab/".
            configUrl = configUrl.replace(" ", "")
            if (!configUrl.endsWith("/")) {
                configUrl += "/"
            }
            return configUrl
        }

    fun getUrlConfigUrl(key: String): String? {
        // Null only for an absent key; unlike loginCenterUrl, spaces are kept.
        if (!urlConfigs.containsKey(key)) {
            return null
        }
        var configUrl = urlConfigs[key].toString()
        if (!configUrl.endsWith("/")) {
            configUrl += "/"
        }
        return configUrl
    }

    object Holder {
        val holder = UsdkInfoManager()
    }

    companion object {
        @JvmStatic
        val instance: UsdkInfoManager = Holder.holder
    }
}
