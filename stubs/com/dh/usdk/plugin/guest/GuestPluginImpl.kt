// Stand-in login plugin (a sign-in service is not rebuilt): the default, untyped login. Its account
// id is derived from the plugin name and the device's ANDROID_ID; a login answers with the params
// it received and that id.
package com.dh.usdk.plugin.guest

import com.dh.ulibrary.UsdkInfoManager
import com.dh.usdk.core.internal.utils.DeviceUtil
import com.dh.usdk.module.login.internal.LoginCallback
import com.dh.usdk.module.login.internal.interfaces.module.ILoginTemplate
import java.util.UUID
import org.json.JSONObject

open class GuestPluginImpl protected constructor(private val byType: Boolean) : ILoginTemplate {
    private var pluginName = ""

    override val accountType: String
        get() = pluginName

    override fun isLoginByType(): Boolean = byType

    override fun hasExitWindow(): Boolean = false

    override fun login() = login("{}")

    override fun login(params: String) {
        val androidId = DeviceUtil.getAndroidId(UsdkInfoManager.instance.activity)
        val id = UUID.nameUUIDFromBytes("$pluginName|$androidId".toByteArray()).toString()
        LoginCallback.loginSuccess(JSONObject().put("account_id", id).put("plugin", pluginName).put("params", JSONObject(params)).toString())
    }

    override fun logout() = LoginCallback.logoutSuccess(pluginName)

    override fun exit() = LoginCallback.exitSuccess(pluginName)

    override fun getPluginVersion(): String = "1.0.0"

    override fun setPluginName(pluginName: String) {
        this.pluginName = pluginName
    }

    override fun getChannelVersion(): String = "1.0.0"

    companion object {
        private val instance = GuestPluginImpl(false)

        @JvmStatic
        fun getInstance(): GuestPluginImpl = instance
    }
}
