/*
 * Builds the dialog's views in code when it is created, using texts set beforehand, and forwards
 * each button tap and each cancel to an optional DialogListener. The setters only store values and
 * onCreate reads them once, so they must be called before the first show. The listener is read
 * when a tap happens, so it may be set after show.
 */
package com.dh.ulibrary.common.view

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dh.ulibrary.common.utils.DrawableUtils
import com.dh.ulibrary.common.utils.addFont
import com.dh.ulibrary.common.utils.dp2px
import com.dh.ulibrary.common.utils.onClick

/**
 * A plain dialog: title, message, a negative and a positive button and an optional close button.
 */
class BaseDialog(private val activity: Activity) : Dialog(activity) {

    /**
     * Every callback defaults to doing nothing, so a listener overrides only the ones it needs.
     * The buttons never dismiss the dialog themselves; a listener must do that.
     */
    interface DialogListener {
        fun onCancel(dialog: Dialog?) {}

        fun onNegative(dialog: Dialog?) {}

        fun onPositive(dialog: Dialog?) {}

        fun onClose(dialog: Dialog?) {}
    }

    /**
     * Empty strings are shown as they are: an empty title, message or button still takes its
     * padded place in the layout.
     */
    private var title = ""
    private var message = ""
    private var negative = ""
    private var positive = ""
    /**
     * Read only in onCreate; when true, a close button is added above the title.
     */
    private var showClose = false
    private var listener: DialogListener? = null

    /**
     * An overload next to Dialog.setTitle(CharSequence): it only stores the text for the title
     * view built in onCreate, and FEATURE_NO_TITLE keeps the window title hidden.
     */
    fun setTitle(title: String) {
        this.title = title
    }

    fun setMessage(message: String) {
        this.message = message
    }

    fun setNegative(negative: String) {
        this.negative = negative
    }

    fun setPositive(positive: String) {
        this.positive = positive
    }

    fun setShowClose(showClose: Boolean) {
        this.showClose = showClose
    }

    /**
     * Back and outside taps cancel the dialog and reach onCancel.
     */
    fun setBackCancelAble(cancelable: Boolean) {
        setCancelable(cancelable)
        // The listener is looked up when the cancel happens, so one set later is still reached.
        setOnCancelListener { listener?.onCancel(this) }
    }

    fun setDialogListener(listener: DialogListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must come before any content is set, so it runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(16.dp2px(), 16.dp2px(), 16.dp2px(), 16.dp2px())
        content.background = DrawableUtils.getRoundDrawable(Color.WHITE, 8.dp2px().toFloat())
        if (showClose) {
            // LayoutParams(-2, -2) is WRAP_CONTENT in both directions, and END gravity puts the X
            // at the trailing edge of the vertical layout.
            content.addView(createButton("X", Color.DKGRAY) { listener?.onClose(this) }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END } })
        }
        content.addView(createText(title, 18f))
        content.addView(createText(message, 15f))
        val buttons = LinearLayout(activity)
        // Width 0 with weight 1 on both buttons splits the horizontal row evenly, so each button
        // takes half of it whatever its text.
        buttons.addView(createButton(negative, Color.GRAY) { listener?.onNegative(this) }, LinearLayout.LayoutParams(0, -2, 1f))
        // The positive button uses a fixed accent color, and the negative one uses gray.
        buttons.addView(createButton(positive, Color.rgb(0x1E, 0x88, 0xE5)) { listener?.onPositive(this) }, LinearLayout.LayoutParams(0, -2, 1f))
        content.addView(buttons)
        content.addFont()
        setContentView(content)
        // A transparent window background keeps the default dialog frame from showing around the
        // rounded card.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Centered black text with 8 dp of padding above and below; textSize is taken in scaled
     * pixels.
     */
    private fun createText(text: String, size: Float) = TextView(activity).also {
        it.text = text
        it.textSize = size
        it.setTextColor(Color.BLACK)
        it.gravity = Gravity.CENTER
        it.setPadding(0, 8.dp2px(), 0, 8.dp2px())
    }

    /**
     * White text on a rounded background in the given color; the action runs through the onClick
     * extension.
     */
    private fun createButton(text: String, color: Int, action: () -> Unit) = Button(activity).also {
        it.text = text
        it.setTextColor(Color.WHITE)
        it.background = DrawableUtils.getRoundDrawable(color, 4.dp2px().toFloat())
        it.onClick(action)
    }
}
