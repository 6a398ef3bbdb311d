/*
 * Bridges Unity scripts and DhUSdk. Calls from Unity arrive through the public methods. Most of
 * them run on the UI thread and go to DhUSdk, or to DeviceUtilForUnity when the function name
 * starts with "Utils_". Methods that expect a reply first store the Unity game object and method
 * in callbackFuncs under the function name. Results then come back through the ListenerNotifier
 * callbacks that onCreate registers. sendMessageToUnity looks up that target, builds a JSON
 * payload and delivers it with UnitySendMessage. Activity lifecycle events are also forwarded to
 * DhUSdk, each after the framework's own handling.
 */
package com.dh.usdk.interactive.unity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent

import com.dh.ulibrary.internal.ParameterManager
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.DhUSdk
import com.dh.usdk.core.internal.ListenerNotifier
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity

import org.json.JSONException
import org.json.JSONObject

open class UnityPlayerDhUActivity : UnityPlayerActivity() {
    companion object {
        const val TAG = "dhu_android_to_unity"
    }

    /**
     * Maps a function name to the Unity target for its reply. A second registration under the same
     * name replaces the first, and nothing here removes entries, so a later reply with that name
     * reaches the most recent target.
     */
    private val callbackFuncs = mutableMapOf<String, UnityCallbackEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The open flag is read from the launching intent before the SDK's onCreate runs. The
        // Unity listeners are attached last.
        setOpenFlag()
        DeviceUtilForUnity.Init(this)
        DhUSdk.getInstance().onCreate(this)
        setInitNotifier()
    }

    private fun setInitNotifier() {
        ListenerNotifier.getInstance().setObserverCallback { unityFuncName, code, msg ->
            observerCallback(unityFuncName, code, msg)
        }

        // Init results are routed under the fixed key "init", the same key that init() stores its
        // target under.
        ListenerNotifier.getInstance().setInitCallback { code, msg ->
            funcCallback("init", code, msg)
        }

        ListenerNotifier.getInstance().setFuncCallback { funcName, code, msg ->
            funcCallback(funcName, code, msg)
        }
    }

    fun init(
        params: String,
        callbackGameObject: String,
        callbackFunc: String
    ) {
        runOnUiThread {
            LogUtils.d(
                TAG,
                "Init ,params is $params,callbackGameObject is $callbackGameObject,callbackFunc is $callbackFunc"
            )
            // The target is stored before the SDK is called, so a reply that arrives through
            // funcCallback can find it.
            callbackFuncs["init"] = UnityCallbackEntity(callbackGameObject, callbackFunc)
            DhUSdk.getInstance().init(params)
        }
    }

    fun updateInitData(params: String?) {
        runOnUiThread {
            LogUtils.d(
                TAG,
                "updateInitData ,params is $params"
            )
            DhUSdk.getInstance().updateInitData(params)
        }
    }

    fun createRole(roleInfo: String) {
        runOnUiThread {
            LogUtils.d(TAG, "createRole, roleInfo: $roleInfo")
            DhUSdk.getInstance().createRole(roleInfo)
        }
    }

    fun enterGame(roleInfo: String) {
        runOnUiThread {
            LogUtils.d(TAG, "enterGame, roleInfo: $roleInfo")
            DhUSdk.getInstance().enterGame(roleInfo)
        }
    }

    fun levelUp(roleInfo: String) {
        runOnUiThread {
            LogUtils.d(TAG, "roleInfo, roleInfo: $roleInfo")
            DhUSdk.getInstance().levelUp(roleInfo)
        }
    }

    fun setConfigUrl(urls: String) {
        runOnUiThread {
            LogUtils.d(TAG, "setConfigUrl, urls: $urls")
            DhUSdk.getInstance().setConfigUrl(urls)
        }
    }


    /**
     * Runs on the caller's thread rather than the UI thread, because it returns its result
     * directly. For example, a name such as "Utils_x" goes to DeviceUtilForUnity, and any other
     * name goes to DhUSdk.
     */
    fun callFunc(funcName: String, params: String): String {
        LogUtils.d(
            TAG,
            "callFunc, funcName: $funcName,params:$params"
        )
        if (funcName.startsWith("Utils_")) {
            return DeviceUtilForUnity.callFunc(funcName, params)
        }
        return DhUSdk.getInstance().callFunc(funcName, params)
    }

    fun callFuncWithCallback(
        funcName: String,
        params: String,
        callbackGameObject: String,
        callbackFunc: String
    ) {

        runOnUiThread {
            LogUtils.d(
                TAG,
                "callFuncWithCallback ,funcName is $funcName,params is $params,callbackGameObject is $callbackGameObject,callbackFunc is $callbackFunc"
            )
            // Registering again under the same funcName overwrites the earlier target.
            callbackFuncs[funcName] = UnityCallbackEntity(callbackGameObject, callbackFunc)
            if (funcName.startsWith("Utils_")) {
                DeviceUtilForUnity.callFuncWithCallback(funcName, params)
            } else
                DhUSdk.getInstance().callFuncWithCallback(funcName, params)
        }
    }

    // 事件服务回调
    open fun observerCallback(unityFuncName: String, code: Int, msg: String) {
        // No callbackFuncs lookup takes place here: unityFuncName becomes the "method" field as it
        // is, and the game object is fixed.
        sendMessageToUnity(
            unityFuncName = unityFuncName,
            gameObject = "EventServiceCallback",
            statusCode = code,
            msg = msg
        )
    }

    // 回调事件
    open fun funcCallback(funcName: String, code: Int, msg: String) {
        sendMessageToUnity(
            funcName = funcName,
            statusCode = code,
            msg = msg
        )
    }

    /**
     * 向unity触发事件
     * @param funcName 客户端调用unity的方法的名称
     * @param unityFuncName 需要触发方法的名称
     * @param gameObject 需要触发方法所在的Unity层游戏对象名称（目前可以理解为UnityPlayer脚本挂载的对象）
     */
    private fun sendMessageToUnity(
        funcName: String = "",
        unityFuncName: String = "",
        gameObject: String = "",
        statusCode: Int,
        msg: String?
    ) {
        var mUnityFuncName = unityFuncName
        var mGameObject = gameObject
        // Function-callback path: when no target was registered for funcName, the reply is logged
        // and dropped. Observer path: funcName is empty, so the given unityFuncName and gameObject
        // are used.
        if (!TextUtils.isEmpty(funcName)) {
            val unityCallbackObj = callbackFuncs[funcName]
            if (unityCallbackObj == null) {
                Log.e(TAG, "do not find func $funcName unity callback")
                return
            }
            mUnityFuncName = unityCallbackObj.callbackFunc
            mGameObject = unityCallbackObj.callbackGameObject
        }
        val json = JSONObject()
        val argsJson = JSONObject()
        try {
            argsJson.put("statusCode", statusCode)
            // When statusCode is 0, message is empty and data carries msg. Otherwise both carry
            // msg. For example, code 0 with "ok" gives {"statusCode":0,"message":"","data":"ok"},
            // and code 1 with "fail" gives message "fail" and data "fail". A null msg drops those
            // keys, because org.json removes a key that is put with null.
            if (statusCode != 0)
                argsJson.put("message", msg)
            else
                argsJson.put("message", "")
            argsJson.put(
                "data",
                msg
            )

            json.put("argsJson", argsJson)
            json.put("method", mUnityFuncName)


        } catch (e: JSONException) {
            // On a JSONException the message is still sent, holding whatever fields were added
            // before the failure.
            e.printStackTrace()
        }
        LogUtils.d(TAG, "sendMessageToUnity data:$json")
        // Every reply goes to the Unity method "NativeNotifyCallback" on the chosen game object.
        // The JSON "method" field names the script function that Unity should run.
        UnityPlayer.UnitySendMessage(mGameObject, "NativeNotifyCallback", json.toString())

    }

    /**
     * 检测数据收集所需要的用户行为数据
     */
    private fun setOpenFlag() {
        val intent = intent
        val bundle = intent.extras
        ParameterManager.putData("intent_activity_flag", 0)//默认点击
        if (bundle != null) {
            // getString returns null when the extra is missing or is not a String, so only a
            // string extra sets the flag to 1. Its value, even an empty one, does not matter.
            if (bundle.getString("dh_message_openFlag") != null) {
                ParameterManager.putData(
                    "intent_activity_flag",
                    1//推送点击
                )
            }
        }
    }

    /**
     * Each lifecycle override below calls super first and then tells DhUSdk.
     */
    override fun onStart() {
        super.onStart()
        DhUSdk.getInstance().onStart()
    }

    override fun onResume() {
        super.onResume()
        DhUSdk.getInstance().onResume()
    }

    override fun onPause() {
        super.onPause()
        DhUSdk.getInstance().onPause()
    }

    override fun onStop() {
        super.onStop()
        DhUSdk.getInstance().onStop()
    }

    override fun onRestart() {
        super.onRestart()
        DhUSdk.getInstance().onRestart()
    }

    override fun onDestroy() {
        super.onDestroy()
        DhUSdk.getInstance().onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        DhUSdk.getInstance().onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        DhUSdk.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        DhUSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // DhUSdk is told only after the default back handling, which may already have begun
        // finishing the activity.
        super.onBackPressed()
        DhUSdk.getInstance().onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // DhUSdk sees the key first. If it returns true, the event counts as handled and the
        // activity's default key handling is skipped.
        return if (DhUSdk.getInstance().onKeyDown(keyCode, event)) true else super.onKeyDown(
            keyCode,
            event
        )
    }
}
