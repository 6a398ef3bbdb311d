/*
 * Application-level callbacks: context attachment, creation, configuration change and termination,
 * with a nullable context on the last two.
 */
package com.dh.usdk.core.internal.interfaces.lifecycle

import android.app.Application
import android.content.Context
import android.content.res.Configuration

interface IAppLifecycle {
    fun attachBaseContext(context: Context)

    fun appOnCreate(application: Application)

    fun onConfigurationChanged(context: Context?, newConfig: Configuration?)

    fun onTerminate(context: Context?)
}
