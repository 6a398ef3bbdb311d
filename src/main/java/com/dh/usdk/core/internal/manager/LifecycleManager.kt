/*
 * Keeps one shared LifecycleManager that forwards each activity, application, game and SDK call to
 * registered LifecycleObserver instances, held through weak references and sorted by ascending
 * priority. Its init walks the observers one at a time. The next observer starts only after the
 * previous one reports success, and the walk stops at the first failure. While that walk runs,
 * isIniting sends new registrations into cacheObservers and keeps a config-URL map in urlsMap. A
 * task posted to the main handler at the end appends the cached observers, hands all of them the
 * kept map and clears the flag. Observers whose referents were collected are skipped in every
 * dispatch.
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
import com.dh.ulibrary.model.ulog.IULogClient
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.ListenerNotifier
import com.dh.usdk.core.internal.interfaces.lifecycle.IActivityLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.IAppLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.IGameLifecycle
import com.dh.usdk.core.internal.interfaces.lifecycle.ISdkInternalLifecycle
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

/**
 * 功能：生命周期管理
 */
class LifecycleManager: IAppLifecycle, IActivityLifecycle, IGameLifecycle, ISdkInternalLifecycle {

  companion object {
    @JvmStatic
    val instance = Holder.holder
  }

  object Holder {
    val holder = LifecycleManager()
  }

  /**
   * Directly registered entries are sorted ascending by getGameLifecyclePriority; a weak reference
   * does not keep its observer alive, and a cleared entry is skipped by every dispatch.
   */
  private val observers = ArrayList<WeakReference<LifecycleObserver>>()
  /**
   * Registrations made while init runs; they are appended after the sorted entries, in arrival
   * order, once the chain ends.
   */
  private val cacheObservers = ArrayList<WeakReference<LifecycleObserver>>()

  /**
   * True from the start of init until the posted finishing task runs, not merely until the last
   * observer answers.
   */
  private var isIniting = false

  fun registerObserver(observer: LifecycleObserver) {
    val weakReference = WeakReference(observer)
    // During init the observer waits in the cache and receives no calls until the finishing task
    // moves it over.
    if (isIniting) {
      cacheObservers.add(weakReference)
    } else {
      observers.add(weakReference)
      Collections.sort(
        observers,
        Comparator { o1: WeakReference<LifecycleObserver>?, o2: WeakReference<LifecycleObserver>? ->
          val ob1 = o1?.get() ?: return@Comparator -1
          val ob2 = o2?.get() ?: return@Comparator 1
          val diff = ob1.getGameLifecyclePriority() - ob2.getGameLifecyclePriority()
          if (diff > 0) 1 else if (diff < 0) -1 else 0
        }
      )
    }
  }

  fun unRegisterObserver(observer: LifecycleObserver) {
    var wr : WeakReference<LifecycleObserver>? = null
    // Compares with ==, so equals decides the match; if the same observer was registered twice,
    // only the last matching entry is removed.
    for (weakReference in observers) {
      if (weakReference.get() == observer) {
        wr = weakReference
      }
    }
    if (wr != null) {
      observers.remove(wr)
    }
  }

  override fun onCreate(activity: Activity) {
    LogUtils.d("onCreate")
    observers.forEach { it.get()?.onCreate(activity) }
  }

  override fun onDestroy() {
    LogUtils.d("onDestroy")
    observers.forEach { it.get()?.onDestroy() }
  }

  override fun onPause() {
    LogUtils.d("onPause")
    observers.forEach { it.get()?.onPause() }
  }

  override fun onStart() {
    LogUtils.d("onStart")
    observers.forEach { it.get()?.onStart() }
  }

  override fun onRestart() {
    LogUtils.d("onRestart")
    observers.forEach { it.get()?.onRestart() }
  }

  override fun onResume() {
    LogUtils.d("onResume")
    observers.forEach { it.get()?.onResume() }
  }

  override fun onStop() {
    LogUtils.d("onStop")
    observers.forEach { it.get()?.onStop() }
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    LogUtils.d("onKeyDown $keyCode $event")
    // every observer receives the key event; handled if any of them consumed it
    var handled = false
    observers.forEach {
      if (it.get()?.onKeyDown(keyCode, event) == true) {
        handled = true
      }
    }
    return handled
  }

  override fun onNewIntent(intent: Intent?) {
    LogUtils.d("onNewIntent")
    observers.forEach { it.get()?.onNewIntent(intent) }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    LogUtils.d("onActivityResult, requestCode = $requestCode , resultCode = $resultCode , data = $data")
    observers.forEach { it.get()?.onActivityResult(requestCode, resultCode, data) }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
    LogUtils.d("onRequestPermissionsResult, requestCode = $requestCode , permissions = $permissions , grantResults = $grantResults")
    observers.forEach { it.get()?.onRequestPermissionsResult(requestCode, permissions, grantResults) }
  }

  override fun onBackPressed() {
    LogUtils.d("onBackPressed")
    observers.forEach {
      it.get()?.onBackPressed()
    }
  }

  override fun attachBaseContext(context: Context) {
    LogUtils.d("attachBaseContext")
    observers.forEach { it.get()?.attachBaseContext(context) }
  }

  override fun appOnCreate(application: Application) {
    LogUtils.d("onCreate")
    observers.forEach { it.get()?.appOnCreate(application) }
  }

  override fun onConfigurationChanged(context: Context?, newConfig: Configuration?) {
    LogUtils.d("onConfigurationChanged")
    observers.forEach { it.get()?.onConfigurationChanged(context, newConfig) }
  }

  override fun onTerminate(context: Context?) {
    LogUtils.d("onTerminate")
    observers.forEach { it.get()?.onTerminate(context) }
  }

  private var urlsMap: MutableMap<String, Any> = mutableMapOf()

  override fun setConfigUrl(urls: Map<String, Any>) {
    LogUtils.d("setConfigUrl")
    // During init the map is only stored, and a later call replaces an earlier one; no observer
    // sees it until the finishing task runs.
    if (isIniting) {
      // kept until init finishes, then handed to all observers
      urlsMap = urls as MutableMap<String, Any>
    } else {
      observers.forEach { it.get()?.setConfigUrl(urls) }
    }
  }

  override fun init(success: () -> Unit, failed: (exception: InitException) -> Unit) {
    LogUtils.d("init")
    // A second call while the chain runs returns without invoking either callback.
    if (isIniting) return
    isIniting = true
    // A copy, so an observer unregistered between the asynchronous steps cannot break the chain.
    iteratorObserver(observers.toList().iterator(), { success() }, {
      // Resets the init state, through the posted task, before reporting failure, so init can be
      // called again later.
      initIteratorFinish()
      failed(it)
    })
  }

  /**
   * The form USdkSurface calls: reads the modules when it runs and hands each one that is an
   * IULogClient to setLogClient, then runs the observers' init chain and reports its result through
   * ListenerNotifier's init callback.
   */
  @JvmName("initModules")
  fun init(modules: () -> Map<String, BaseModule>, setLogClient: (IULogClient) -> Unit) {
    // Every module implementing IULogClient is handed over before the first observer's init
    // starts.
    modules().values.filterIsInstance<IULogClient>().forEach(setLogClient)
    // The init listener gets code 0 on success, and on failure -1 with the exception message or a
    // fallback text.
    init(success = { ListenerNotifier.getInstance().initFinished(0, "init success") },
      failed = { ListenerNotifier.getInstance().initFinished(-1, it.message ?: "init failed") })
  }

  // initializes the observers one after another, the next one starts when the previous one succeeded
  private fun iteratorObserver(iterator: Iterator<WeakReference<LifecycleObserver>>, success: () -> Unit, failed: (exception: InitException) -> Unit) {
    if (iterator.hasNext()) {
      val wr = iterator.next()
      LogUtils.d("start observer ${wr.get()} init")
      // A cleared referent makes ?. yield null, and the elvis branch moves on to the next
      // observer. A live observer yields Unit, so the chain advances only through its callbacks. A
      // failure ends the walk and leaves later observers uninitialized.
      wr.get()?.init({
        iteratorObserver(iterator, success, failed)
      }, {
        failed(it)
      }) ?: iteratorObserver(iterator, success, failed)
    } else {
      // Runs before success; the failure path posts this same task.
      initIteratorFinish()
      success()
    }

  }

  private fun initIteratorFinish() {
    // Posted, so cached observers and stored URLs are applied on the main thread after the current
    // callback returns; until then isIniting keeps caching.
    CommonUtil.getMainHandler.post {
      observers.addAll(cacheObservers)
      if (urlsMap.isNotEmpty()) {
        observers.forEach {
          it.get()?.setConfigUrl(urlsMap)
        }
        // A new map rather than clear(): observers may keep the one they were handed.
        urlsMap = mutableMapOf()
      }
      isIniting = false
    }
  }

  override fun createRole(roleInfo: Map<String, Any>) {
    LogUtils.d("createRole")
    observers.forEach { it.get()?.createRole(roleInfo) }
  }

  override fun enterGame(roleInfo: Map<String, Any>) {
    LogUtils.d("enterGame")
    observers.forEach { it.get()?.enterGame(roleInfo) }
  }

  override fun levelUp(roleInfo: Map<String, Any>) {
    LogUtils.d("levelUp")
    observers.forEach { it.get()?.levelUp(roleInfo) }
  }

  override fun updateInitData() {
    LogUtils.d("updateInitData")
    observers.forEach { it.get()?.updateInitData() }
  }

  override fun onPrivacyAgreed(isAgree: Boolean) {
    LogUtils.d("onPrivacyAgreed $isAgree")
    observers.forEach { it.get()?.onPrivacyAgreed(isAgree) }
  }

  /**
   * The manager's own priority, the same as LifecycleObserver's default.
   */
  override fun getGameLifecyclePriority(): Int = 100
}
