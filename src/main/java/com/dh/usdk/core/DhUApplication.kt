/*
 * Passes the two earliest Application callbacks to the DhUSdk singleton, each after the
 * framework's own super call, so the base context is already attached.
 */
package com.dh.usdk.core

import android.app.Application
import android.content.Context

/**
 * The host app's Application: starts the SDK, which loads its modules from the assets config.
 */
open class DhUApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        DhUSdk.getInstance().attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        DhUSdk.getInstance().appOnCreate(this)
    }
}
