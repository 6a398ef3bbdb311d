/*
 * Switches a window into sticky immersive full screen.
 */
package com.dh.ulibrary.common.utils

import android.view.View
import android.view.Window

object SystemUIUtils {
    /**
     * Immersive full screen: status and navigation bars hidden until swiped in.
     */
    @JvmStatic
    fun hideSystemUI(window: Window?) {
        // The LAYOUT flags keep content laid out behind the bars, so it does not shift when the
        // bars show or hide. A null window or decor view makes this do nothing.
        window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
