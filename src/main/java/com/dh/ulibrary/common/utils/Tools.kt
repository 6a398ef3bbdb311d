/*
 * Helpers used across the SDK's views and screens. They apply or clear one shared typeface over a
 * view tree, debounce clicks, look up resource ids by name, convert between dp and px, and read
 * resources by id. The typeface is loaded from the game activity's assets. The other helpers,
 * except getResString, read UsdkInfoManager.instance.activity, which must be set before they are
 * called.
 */
package com.dh.ulibrary.common.utils

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dh.ulibrary.UsdkInfoManager
import com.dh.ulibrary.internal.log.LogUtils

/**
 * lazy computes this once, on first access. Any exception while loading the font leaves it null,
 * and lazy keeps that null from then on, so addFont then clears typefaces instead of setting one.
 */
val typeface by lazy {
    try {
        Typeface.createFromAsset(UsdkInfoManager.instance.gameActivity?.get()?.assets,"dhu_plugin/font_cn.ttf")
    }catch (e:Exception){
        null
    }
}
/**
 * Walks the tree depth-first, recursing into nested ViewGroups and setting the shared typeface on
 * each TextView leaf.
 */
fun View.addFont(){
    if(this is ViewGroup){
        for(i in 0 until childCount){
            getChildAt(i).apply {
                if(this is ViewGroup){
                    addFont()
                }else{
                    if(this is TextView){
                        // The fully qualified name is needed here, because a bare typeface inside
                        // this TextView scope would mean the view's own property.
                        this.typeface = com.dh.ulibrary.common.utils.typeface
                    }
                }
            }
        }
    }else{
        if(this is TextView){
            this.typeface = com.dh.ulibrary.common.utils.typeface
        }
    }
}
/**
 * Mirrors addFont, but sets a null typeface, which puts each TextView back on its default font.
 */
fun View.removeFont(){
    if(this is ViewGroup){
        for(i in 0 until childCount){
            getChildAt(i).apply {
                if(this is ViewGroup){
                    removeFont()
                }else{
                    if(this is TextView){
                        this.typeface = null
                    }
                }
            }
        }
    }else{
        if(this is TextView){
            this.typeface = null
        }
    }
}
/**
 * lastClickTime is captured per call, so each registration keeps its own debounce state. A click
 * is accepted only more than 500 ms after the last accepted one, and rejected clicks do not move
 * that time. Example: clicks accepted at 1000, at 1400 (diff 400) dropped, at 1600 (diff 600)
 * accepted.
 */
fun View.onClick(listener: ()->Unit){
    var lastClickTime = 0L
    setOnClickListener {
        val curClickTime = System.currentTimeMillis()
        LogUtils.d("onClick  ${curClickTime-lastClickTime}")
        if (curClickTime - lastClickTime >500) {
            lastClickTime = curClickTime
            listener.invoke()
        } else {
            LogUtils.d("重复点击了")
        }
    }
}
/**
 * getIdentifier returns 0 when no string of that name exists in the activity's package. The
 * sibling helpers below behave the same for their resource types.
 */
fun String.getStringId(): Int = UsdkInfoManager.instance.activity.resources.getIdentifier(this, "string",
    UsdkInfoManager.instance.activity.packageName
)


fun String.getDrawableId(): Int =UsdkInfoManager.instance.activity.resources.getIdentifier(this, "drawable",
    UsdkInfoManager.instance.activity.packageName
)

fun String.getDimenId(): Int =UsdkInfoManager.instance.activity.resources.getIdentifier(this, "dimen",
    UsdkInfoManager.instance.activity.packageName
)

fun String.getColorId(): Int =UsdkInfoManager.instance.activity.resources.getIdentifier(this, "color",
    UsdkInfoManager.instance.activity.packageName
)

fun String.getLayoutId(): Int =UsdkInfoManager.instance.activity.resources.getIdentifier(this, "layout",
    UsdkInfoManager.instance.activity.packageName
)

fun String.getStyleId(): Int =UsdkInfoManager.instance.activity.resources.getIdentifier(this, "style",
    UsdkInfoManager.instance.activity.packageName
)

/**
 * Resolves the id through the given context rather than the SDK activity. If the name is unknown,
 * the id is 0 and getString throws Resources.NotFoundException.
 */
fun String.getResString(context : Context):String{
    return context.getString(
        context.resources.getIdentifier(this, "string",
            context.packageName
        )
    )
}

fun Int.px2dp(): Int = CommonUtil.px2dp(UsdkInfoManager.instance.activity,this)

fun Int.dp2px(): Int = CommonUtil.dp2px(UsdkInfoManager.instance.activity,this)

/**
 * getDimension returns a float already scaled to pixels. toInt truncates, so 12.7 becomes 12.
 */
fun Int.getDimenPx(): Int = UsdkInfoManager.instance.activity.resources.getDimension(this).toInt()

fun Int.getColor(): Int = UsdkInfoManager.instance.activity.resources.getColor(this)

fun Int.getString(): String = UsdkInfoManager.instance.activity.getString(this)
