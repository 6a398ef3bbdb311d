/*
 * A single public facade that forwards each call unchanged to USdkSurface, so game and Application
 * code never touch the internal class. attachBaseContext and appOnCreate come from DhUApplication,
 * and the remaining calls come from the game's activity in the order the caller makes them.
 */
package com.dh.usdk.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import com.dh.usdk.core.internal.USdkSurface

/**
 * Public entry of the SDK: the Application and the Unity activity hand every call to
 * USdkSurface.instance.
 */
class DhUSdk private constructor() {
    /**
     * A getter, not a stored field: each access reads USdkSurface.instance again, so calls reach
     * whatever instance it holds at that moment.
     */
    private val surface get() = USdkSurface.instance

    fun attachBaseContext(context: Context) = surface.attachBaseContext(context)

    fun appOnCreate(application: Application) = surface.appOnCreate(application)

    fun onCreate(activity: Activity) = surface.onCreate(activity)

    fun init(params: String) = surface.init(params)

    /**
     * A null params becomes an empty string before it reaches the surface.
     */
    fun updateInitData(params: String?) = surface.updateInitData(params ?: "")

    fun createRole(roleInfo: String) = surface.createRole(roleInfo)

    fun enterGame(roleInfo: String) = surface.enterGame(roleInfo)

    fun levelUp(roleInfo: String) = surface.levelUp(roleInfo)

    fun setConfigUrl(urls: String) = surface.setConfigUrl(urls)

    /**
     * A null result from the surface comes back as an empty string, so Java callers always get a
     * non-null String.
     */
    fun callFunc(funcName: String, params: String): String = surface.callFunc(funcName, params) ?: ""

    fun callFuncWithCallback(funcName: String, params: String) = surface.callFuncWithCallback(funcName, params)

    fun onStart() = surface.onStart()

    fun onResume() = surface.onResume()

    fun onPause() = surface.onPause()

    fun onStop() = surface.onStop()

    fun onRestart() = surface.onRestart()

    fun onDestroy() = surface.onDestroy()

    fun onNewIntent(intent: Intent?) = surface.onNewIntent(intent)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        surface.onActivityResult(requestCode, resultCode, data)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) =
        surface.onRequestPermissionsResult(requestCode, permissions, grantResults)

    fun onBackPressed() = surface.onBackPressed()

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = surface.onKeyDown(keyCode, event)

    companion object {
        // Created eagerly with the class, and the private constructor makes this the only
        // instance.
        private val instance = DhUSdk()

        @JvmStatic
        fun getInstance(): DhUSdk = instance
    }
}
