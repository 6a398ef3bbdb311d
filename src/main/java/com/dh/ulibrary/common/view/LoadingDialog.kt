/*
 * A full-screen dialog shows a transparent overlay with a 30dp loading image spinning endlessly at
 * its center. The back key cannot dismiss it. onCreate requests the no-title feature, then builds
 * the content in code. Window flags, the transparent background and SystemUIUtils are applied
 * after setContentView.
 */
package com.dh.ulibrary.common.view

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import com.dh.ulibrary.R
import com.dh.ulibrary.common.utils.SystemUIUtils
import com.dh.ulibrary.common.utils.dp2px

class LoadingDialog(private val activity: Activity) :
    Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(createContentView())
        window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) // 设置全屏显示
        window?.setBackgroundDrawableResource(android.R.color.transparent) // 设置背景透明
        SystemUIUtils.hideSystemUI(window)
        initData()
    }

    private fun createContentView(): View {
        val contentView = RelativeLayout(activity)
        val pLayout =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        contentView.layoutParams = pLayout
        contentView.setBackgroundColor(contentView.resources.getColor(android.R.color.transparent)) // 设置背景颜色
        val image = ImageView(activity)
        image.setImageResource(R.drawable.dhusdk_ulibrary_loading)
        // dp2px converts with UsdkInfoManager's activity, not the activity passed to this dialog.
        val imageParams = RelativeLayout.LayoutParams(30.dp2px(), 30.dp2px())
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        image.layoutParams = imageParams
        contentView.addView(image)
        //旋转动画
        val rotateAnimation = RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f)
        // One full turn per 1000 ms. With the linear interpolator that is 0.36 degrees per
        // millisecond, and the pivot is the image center (0.5, 0.5 of itself).
        rotateAnimation.duration = 1000// 动画的执行时间
        rotateAnimation.fillAfter = true  //如果fillAfter的值为true，则动画执行后，控件将停留在执行结束的状态
        rotateAnimation.interpolator = LinearInterpolator() // 匀速
        rotateAnimation.repeatMode = Animation.RESTART
        // Restarting from 0 after reaching 360 degrees looks continuous, so the spin appears
        // endless.
        rotateAnimation.repeatCount = Animation.INFINITE
        image.startAnimation(rotateAnimation)
        return contentView
    }

    private fun initData() {
        // The back key and outside touches do not dismiss the dialog, so callers must dismiss it
        // in code.
        setCancelable(false)
    }
}
