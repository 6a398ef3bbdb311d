/*
 * Provides a base observer whose lifecycle, game and SDK hooks each log their call and otherwise
 * do nothing. Subclasses override the hooks they need and register with LifecycleManager, which
 * forwards each call to them in priority order. The default init always reports success by posting
 * the callback to the main handler. An observer that keeps it never halts the manager's init
 * chain, and the next observer starts on a later main-loop turn. onKeyDown reports the key as not
 * handled, and the default priority is 100.
 */
package com.dh.usdk.core.internal.manager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.common.utils.CommonUtil
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.interfaces.lifecycle.IActivityLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.IAppLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.IGameLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.ISdkInternalLifecycle

/**
 * Open so observers can extend it; LifecycleManager holds instances only through weak references,
 * so one referenced nowhere else can be collected and then stops receiving calls.
 */
open class LifecycleObserver: IActivityLifecycle, IAppLifecycle, IGameLifecycle, ISdkInternalLifecycle {
  override fun onCreate(activity: Activity) {
    LogUtils.d("onCreate")
  }

  override fun onDestroy() {
    LogUtils.d("onDestroy")
  }

  override fun onPause() {
    LogUtils.d("onPause")
  }

  override fun onStart() {
    LogUtils.d("onStart")
  }

  override fun onRestart() {
    LogUtils.d("onRestart")
  }

  override fun onResume() {
    LogUtils.d("onResume")
  }

  override fun onStop() {
    LogUtils.d("onStop")
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    LogUtils.d("onKeyDown $keyCode $event")
    // False marks the key as not consumed, so LifecycleManager returns false unless another
    // observer returns true.
    return false
  }

  override fun onNewIntent(intent: Intent?) {
    LogUtils.d("onNewIntent")
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    LogUtils.d("onActivityResult, requestCode = $requestCode , resultCode = $resultCode , data = $data")
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
    LogUtils.d("onRequestPermissionsResult, requestCode = $requestCode , permissions = $permissions , grantResults = $grantResults")
  }

  override fun onBackPressed() {
    LogUtils.d("onBackPressed")
  }

  override fun attachBaseContext(context: Context) {
    LogUtils.d("attachBaseContext")
  }

  override fun appOnCreate(application: Application) {
    LogUtils.d("onCreate")
  }

  override fun onConfigurationChanged(context: Context?, newConfig: Configuration?) {
    LogUtils.d("onConfigurationChanged")
  }

  override fun onTerminate(context: Context?) {
    LogUtils.d("onTerminate")
  }

  override fun setConfigUrl(urls: Map<String, Any>) {
    LogUtils.d("setConfigUrl $urls")
  }

  override fun init(success: () -> Unit, failed: (exception: InitException) -> Unit) {
    LogUtils.d("init success")
    // Posting instead of calling success directly starts the manager's next observer on a later
    // main-loop turn, so the chain does not nest on the caller's stack.
    CommonUtil.getMainHandler.post { success() }
  }

  override fun createRole(roleInfo: Map<String, Any>) {
    LogUtils.d("createRole $roleInfo")
  }

  override fun enterGame(roleInfo: Map<String, Any>) {
    LogUtils.d("enterGame $roleInfo")
  }

  override fun levelUp(roleInfo: Map<String, Any>) {
    LogUtils.d("levelUp $roleInfo")
  }

  override fun updateInitData() {
    LogUtils.d("updateInitData")
  }

  override fun onPrivacyAgreed(isAgree: Boolean) {
    LogUtils.d("onPrivacyAgreed $isAgree")
  }

  /**
   * LifecycleManager calls lower values first, so a subclass returns less than 100 to run ahead of
   * observers that keep this default.
   */
  override fun getGameLifecyclePriority(): Int = 100
}
