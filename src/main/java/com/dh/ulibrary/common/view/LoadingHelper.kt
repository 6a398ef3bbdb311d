/*
 * Shows at most one loading dialog at a time, kept in one shared slot.
 */
package com.dh.ulibrary.common.view

import android.app.Activity

object LoadingHelper {
    private var dialog: LoadingDialog? = null

    @JvmStatic
    fun show(activity: Activity) {
        // A repeated show is ignored, so a single hide closes the dialog however many shows came
        // before it.
        if (dialog?.isShowing == true) {
            return
        }
        dialog = LoadingDialog(activity).also { it.show() }
    }

    @JvmStatic
    fun hide() {
        dialog?.dismiss()
        dialog = null
    }
}
