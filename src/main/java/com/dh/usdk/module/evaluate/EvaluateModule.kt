/*
 * Offers the Google Play in-app review flow as an SDK module. A single instance is created through
 * Holder, and its constructor registers a lifecycle observer whose init creates the ReviewManager
 * once. Only callFuncWithCallback with "evaluateApp" does anything: it requests a ReviewInfo and,
 * on success, launches the review flow on the current activity. The other entry points return
 * empty strings or do nothing. If the lifecycle init has not run yet, manager is null and the
 * request is skipped.
 */
package com.dh.usdk.module.evaluate

import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.common.exception.InitException
import com.dh.ulibrary.internal.log.LogUtils
import com.dh.usdk.core.internal.BaseModule
import com.dh.usdk.core.internal.interfaces.callback.IInternalCallback
import com.dh.usdk.core.internal.manager.LifecycleManager
import com.dh.usdk.core.internal.manager.LifecycleObserver
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

class EvaluateModule: BaseModule() {
    /**
     * Stays null until the lifecycle observer's init runs.
     */
    private var manager: ReviewManager? = null

    private val lifecycleObserver: LifecycleObserver = Lifecycle()

    init {
        LifecycleManager.instance.registerObserver(lifecycleObserver)
    }

    /**
     * The holder object is initialized by the JVM once, on first access to instance, which delays
     * and guards creation.
     */
    private object Holder{
        val holder: EvaluateModule = EvaluateModule()
    }

    override fun uploadPlugin(pluginName: String, pluginId: String) {

    }

    override fun callFunc(funcName: String?, params: String?): String {
        return ""
    }

    override fun callFuncWithCallback(funcName: String?, params: String?) {
        when(funcName) {
            "evaluateApp" -> {
                manager?.also {
                    // Asynchronous; the listener runs when Play answers.
                    val request: Task<ReviewInfo> = it.requestReviewFlow()
                    request.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // We can get the ReviewInfo object
                            val reviewInfo = task.result ?: return@addOnCompleteListener
                            // Play decides whether a dialog actually appears, so completion of
                            // launchTask says nothing about whether the user left a review.
                            val launchTask = manager!!.launchReviewFlow(UsdkInfoManager.instance.activity, reviewInfo)
                            launchTask.addOnCompleteListener { launchTaskResult ->
                                LogUtils.d("launchTask $launchTaskResult")
                            }
                        } else {
                            // Failure is only logged; nothing is reported back to the caller.
                            LogUtils.e("evaluate app error", task.exception)
                        }
                    }
                }
            }
        }
    }

    override fun callInternalFuncName(funcName: String, params: String): String {
        return ""
    }

    override fun callInternalFuncNameWithCallback(
        funcName: String,
        params: String,
        callback: IInternalCallback?
    ) {

    }

    companion object{
        @JvmStatic
        val instance: EvaluateModule = Holder.holder
    }

    private inner class Lifecycle: LifecycleObserver() {
        override fun init(success: () -> Unit, failed: (InitException) -> Unit) {
            super.init(success, failed)
            // Created only once, even if init runs again, and from the application context so it
            // does not hold on to the activity.
            if (manager == null) {
                manager = ReviewManagerFactory.create(UsdkInfoManager.instance.activity.applicationContext)
            }
        }
    }
}
