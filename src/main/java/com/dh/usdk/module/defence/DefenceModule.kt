/*
 * Supplies a device id, taken from a stored value or from the SmAntiFraud library. Creating the
 * module registers a DefenceLifecycle observer with LifecycleManager. When that observer's init
 * runs, it configures and creates SmAntiFraud, sets isInit, and then hands the callbacks on to the
 * base init. getId returns an id saved under DEFENCE_ID by the internal "save_id" call if one
 * exists. Only when none is saved does it ask SmAntiFraud, or return "" if init has not run.
 */
package com.dh.usdk.module.defence

import android.app.Activity
import android.text.TextUtils
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.common.utils.SharedPreferencesUtils
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.ishumei.smantifraud.SmAntiFraud
import java.util.HashSet
import kotlin.jvm.JvmStatic

class DefenceModule : BaseModule() {

    @Volatile
    private var isInit = false

    /**
     * Inner class so that init can set the outer module's isInit.
     */
    inner class DefenceLifecycle : LifecycleObserver() {
        override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
            // 数美注册
            val option = SmAntiFraud.SmOption()
            option.organization = "YOUR_ORGANIZATION"
            option.appId = "YOUR_APP_ID"
            option.publicKey =
                ("MIIDOzCCAiOgAwIBAgIBMDANBgkqhkiG9w0BAQUFADA4MQswCQYDVQQGEwJDTjENMAsG"
                        + "A1UECwwEQ05DQjEaMBgGA1UEAwwRZS5iYW5rLmVjaXRpYy5jb20wHhcNMTgwMjExMDg0"
                        + "NTIyWhcNMzgwMjA2MDg0NTIyWjA4MQswCQYDVQQGEwJDTjENMAsGA1UECwwEQ05DQjEa"
                        + "MBgGA1UEAwwRZS5iYW5rLmVjaXRpYy5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAw"
                        + "ggEKAoIBAQCkF+2AicVKj7SaHw3dbJt3i6fkL1WfLw1WRqe8r8Cc7qJOshaqNvCzW1qR"
                        + "X6E5H/umtl1Uj99V07uewUFk96xY/+s/GuBnbGoSrcu3OAHDgEGuY5atZo+umIk7LufA"
                        + "if2VUcNGY3nWxGcig20ExO/6nAf/G3Xxo4QL8fBdPG/prOXxSvtJiPls1Qg9zzSgAH+H"
                        + "MCAINMsuJmzDQiTt6Me8k7YHts+jWQF7KF25plITcW1Qmy3Aw8qYjVhbHn8KTAEeuQhm"
                        + "M5RS6KP1Hu71q4DYOWcx44QThSbiAYwG1JQBBwM8XnBfVYMpr6Qi0owibNYoZ/S6xwfR"
                        + "FGB0W1HeG9WfAgMBAAGjUDBOMB0GA1UdDgQWBBT0iLEXY9HIKNy5DG4d72l+R7Nf1zAf"
                        + "BgNVHSMEGDAWgBT0iLEXY9HIKNy5DG4d72l+R7Nf1zAMBgNVHRMEBTADAQH/MA0GCSqG"
                        + "SIb3DQEBBQUAA4IBAQB5MWz1RGFG537rJCtHp+LqxR9iJSFsHiW3ZoLIAeyD0oJ69RcL"
                        + "2gE/TNWmE9zYUkd9TdNtXqxlNPpj1P1/+x781neWnGou/n/XFS82T5S339X3DIjHc/Iq"
                        + "Ozwnx"
                        + "EOKH2V0NmK9iKgx6H05Q9MMvUXFsL3QK2hDMAVY28roRiC4S1yfJJaA08DfvXZf6cVx1"
                        + "xfWl+ks57+3knkoWap1rjwh1RdGk5ChPbzD0AnAcWTMWRCbjuJnttlmWZnI1I6mhcQUK"
                        + "UEMoj8sR8m11YJ5woscYPsIle/rJOOosuMghczD1vRcg3eLUaWn1A5rsBa82RyxhiuYo"
                        + "cEQVX59Hy6v3npT")

            // The set handed to the option's notCollect field.
            val notCollect: MutableSet<String> = HashSet<String>()
            notCollect.add("imei")
            notCollect.add("apps")
            notCollect.add("adid")
            notCollect.add("aps")
            notCollect.add("sdCacheLimit")
            option.notCollect = notCollect
            // getActivity() throws NullPointerException if gameActivity is unset or its reference
            // has been cleared; only the application context is passed on.
            SmAntiFraud.create(getActivity().applicationContext, option)

            // Set only after create returns, so if create throws, isInit stays false and getId
            // keeps returning "" from the library path.
            isInit = true
            super.init(success, failed)
        }
    }

    private val defenceLifecycle: DefenceLifecycle

    /**
     * Runs once, when Holder first builds the singleton, so the observer is registered before any
     * lifecycle init can reach it.
     */
    init {
        defenceLifecycle = DefenceLifecycle()
        LifecycleManager.instance.registerObserver(defenceLifecycle)
    }

    override fun callFunc(funcName: String?, params: String?): String {
        when (funcName) {
            "getId" -> {
                // A stored id always wins over the library's id.
                var id = SharedPreferencesUtils.getUString(UsdkInfoManager.instance.activity, DEFENCE_ID)
                if (TextUtils.isEmpty(id)) {
                    // The library id is not written back, so with nothing stored each call asks
                    // SmAntiFraud again, and before init it returns "".
                    id = if (isInit) SmAntiFraud.getDeviceId() else ""
                    LogUtils.d("从数美获取到的 id ${id}")
                } else {
                    return id
                }
                return id
            }

        }

        // Any other funcName, including null, yields "".
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {

    }

    override fun uploadPlugin(pluginName: String, pluginId: String) {

    }

    override fun callInternalFuncName(funcName: String, params: String): String {
        when (funcName) {
           "getId" -> {
                // Delegates with null params, which the getId path ignores.
                return callFunc("getId", null)
           }
        }
        return ""
    }

    override fun callInternalFuncNameWithCallback(funcName: String, params: String, callback: IInternalCallback?) {
        when (funcName) {
            "save_id" -> {
                // Stores params verbatim as the id; the callback is never invoked. From then on
                // getId returns this value instead of querying the library.
                SharedPreferencesUtils.putUString(UsdkInfoManager.instance.activity, DEFENCE_ID, params)
            }
        }
    }

    private object Holder {
        val holder = DefenceModule()
    }

    /**
     * Throws NullPointerException when no game activity is held.
     */
    private fun getActivity(): Activity = UsdkInfoManager.instance.gameActivity?.get()!!

    companion object {

        @JvmStatic
        val instance = Holder.holder

        /**
         * Preference key shared by getId and save_id.
         */
        const val DEFENCE_ID = "defence_id"
    }

}
