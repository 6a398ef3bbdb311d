/*
 * The calls mirror those of an Android activity, from onCreate with the activity through to
 * onBackPressed; onKeyDown returns a Boolean just as Activity.onKeyDown does.
 */
package com.dh.usdk.core.internal.interfaces.lifecycle

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent

interface IActivityLifecycle {
    fun onCreate(activity: Activity)

    fun onDestroy()

    fun onPause()

    fun onStart()

    fun onRestart()

    fun onResume()

    fun onStop()

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean

    fun onNewIntent(intent: Intent?)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?)

    fun onBackPressed()
}
