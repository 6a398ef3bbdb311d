/*
 * Draws outlined text by pairing this view with a second TextView built from the same attributes.
 * That second view is painted in stroke mode with stroke_color and stroke_width. It is never added
 * to the hierarchy. This view forwards layout params, measure and layout to it, copies its text
 * into it, and draws it on its own canvas before drawing its own fill text on top.
 */
package com.dh.ulibrary.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.TextView
import android.view.ViewGroup
import com.dh.ulibrary.R
import com.dh.ulibrary.common.utils.addFont

class BaseStrokeTextView : TextView {
    // 上层是自己，下层是背景
    private val backgroundText:TextView
    /**
     * Both are read from the styleable and default to 0, which gives a transparent color and zero
     * width.
     */
    private var strokeColor = 0
    private var strokeWidth = 0f
    private var cacheBackgroundDrawable: Drawable? = null


    /**
     * Gives the outline copy the same params, so that it measures like this view.
     */
    override  fun setLayoutParams(layoutParam:ViewGroup.LayoutParams){
        this.backgroundText.layoutParams = layoutParam
        super.setLayoutParams(layoutParam)
    }
    override fun setBackground(background: Drawable?) {
        cacheBackgroundDrawable = background
        super.setBackground(background)
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs,0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ){
        // Uses the same attrs and defStyle, so the copy inherits text size, padding and other XML
        // attributes.
        backgroundText = TextView(context,attrs,defStyle)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseStrokeTextView)
        strokeColor = typedArray.getColor(R.styleable.BaseStrokeTextView_stroke_color, 0)
        strokeWidth =
            typedArray.getDimensionPixelSize(R.styleable.BaseStrokeTextView_stroke_width, 0)
                .toFloat()
        typedArray.recycle()
        // Runs after the attributes are read, because it applies strokeWidth and strokeColor.
        init()
        // The copy gets whatever setBackground last stored. Later setBackground calls update only
        // this view and the cache.
        backgroundText.background = cacheBackgroundDrawable
        backgroundText.addFont()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // setText isn't overridden, so the text is copied to the copy during measure, and in
        // onDraw for a fixed-size view that setText does not measure again.
        if(backgroundText.text == null || backgroundText.text != text){
            backgroundText.text = text
            postInvalidate()
        }
        // Measures with the same specs, so that both views get matching sizes.
        backgroundText.measure(widthMeasureSpec,heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        backgroundText.layout(left,top, right, bottom)
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onDraw(canvas: Canvas) {
        if (backgroundText.text != text) backgroundText.text = text
        // Drawn first, so the stroke sits underneath the fill that super.onDraw paints.
        backgroundText.draw(canvas)
        super.onDraw(canvas)
    }
    fun init(){
        backgroundText.paint.strokeWidth = strokeWidth
        // STROKE paints only glyph outlines, with strokeWidth as their thickness.
        backgroundText.paint.style = Paint.Style.STROKE
        backgroundText.setTextColor(strokeColor)
        // Gravity is copied only once, here.
        backgroundText.gravity = gravity
    }

}
