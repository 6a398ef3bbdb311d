/*
 * Builds drawables sized in pixels: resource bitmaps scaled to a target width and height, solid
 * rounded rectangles, and normal/pressed state lists of nine-patch drawables.
 * getPressedNineDrawable calls getNineDrawable once per state; each call decodes the resource,
 * scales it with a matrix and wraps it with a chunk from getNinePatchChunk computed from the
 * scaled size. A height of -1 keeps the bitmap's aspect ratio from the width, and both bitmap
 * builders return null on any exception.
 */
package com.dh.ulibrary.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.StateListDrawable
import java.nio.ByteBuffer
import java.nio.ByteOrder

object DrawableUtils {

    fun getDrawable(
        context: Context,
        id: Int,
        width: Float,
        height: Float,
    ): Drawable? {
        var drawable: Drawable? = null
        try {
            // decodeResource returns null for an undecodable id, so the width read throws and the
            // method returns null.
            val bitmap = BitmapFactory.decodeResource(context.resources, id)
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            // With height -1 the ratio reduces to width/bitmapWidth, equal to scaleX: a 200x100
            // bitmap at width 400 scales by 2 to 400x200.
            val scaleY = if (height == -1f) (bitmapHeight.toFloat()) / bitmapWidth * width / bitmapHeight else height / bitmapHeight
            val scaleX = width / bitmapWidth

            //width px
            val matrix = Matrix()
            matrix.postScale(scaleX, scaleY)
            val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true)
            drawable = BitmapDrawable(context.resources, scaledBitmap)
            // Bounds truncate the float sizes; with height -1 the scaled bitmap's own height is
            // used.
            drawable.setBounds(0, 0, width.toInt(), if (height == -1f) scaledBitmap.height else height.toInt())
        } catch (ignored: Exception) {
        }
        return drawable
    }

    fun getRoundDrawable(backgroundColor: Int, cornerRadius: Float): Drawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        // The radius applies to all four corners.
        gradientDrawable.cornerRadius = cornerRadius
        gradientDrawable.setColor(backgroundColor)
        return gradientDrawable
    }

    /**
     * drawable.9图片
     *
     * @param context   context
     * @param normalId  普通
     * @param pressedId 点击
     * @param width     宽
     * @param height    高
     */
    fun getPressedNineDrawable(
        context: Context,
        normalId: Int,
        pressedId: Int,
        width: Float,
        height: Float
    ): Drawable {
        val normal = getNineDrawable(context, normalId, width, height)
        val press = getNineDrawable(context, pressedId, width, height)
        val stateListDrawable = StateListDrawable()
        // A negative attribute means the state must be absent, so this entry matches only while
        // not pressed.
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_pressed), normal)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), press)
        return stateListDrawable
    }

    /**
     * 获取.9图片
     */
    fun getNineDrawable(
        context: Context,
        id: Int,
        width: Float,
        height: Float
    ): Drawable? {
        var ninePatchDrawable: Drawable? = null
        try {
            val bitmap = BitmapFactory.decodeResource(context.resources, id)
            // Copies into a mutable bitmap, using ARGB_8888 when the source reports no config.
            val mutableBitmap = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
            val bitmapWidth = mutableBitmap.width
            val bitmapHeight = mutableBitmap.height
            val scaleY =
                if (height == -1f) (bitmapHeight.toFloat()) / bitmapWidth * width / bitmapHeight else height / bitmapHeight
            val scaleX = width / bitmapWidth

            //width px
            val matrix = Matrix()
            matrix.postScale(scaleX, scaleY)
            val scaledBitmap = Bitmap.createBitmap(
                mutableBitmap,
                0,
                0,
                bitmapWidth,
                bitmapHeight,
                matrix,
                true
            )
            // The chunk is built from the scaled bitmap, so its divisions match the final size.
            ninePatchDrawable = NinePatchDrawable(
                context.resources,
                scaledBitmap,
                getNinePatchChunk(scaledBitmap),
                Rect(),
                null
            )
            ninePatchDrawable.setBounds(0, 0, width.toInt(), if (height == -1f) scaledBitmap.height else height.toInt())
        } catch (ignored: Exception) {
        }
        return ninePatchDrawable
    }

    private fun getNinePatchChunk(bitmap: Bitmap): ByteArray {
        // Divisions sit at the middle column and row: a 100-pixel-wide bitmap gives 50 and 51.
        val xDivs = intArrayOf(bitmap.width / 2, bitmap.width / 2 + 1)
        val yDivs = intArrayOf(bitmap.height / 2, bitmap.height / 2 + 1)
        // 84 bytes hold the 4 leading bytes plus 20 ints (7 zeros, 4 divisions, 9 ones), written
        // in the device's native byte order.
        val buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder())
        buffer.put(1.toByte())
        buffer.put(2.toByte())
        buffer.put(2.toByte())
        buffer.put(9.toByte())
        buffer.putInt(0)
        buffer.putInt(0)
        buffer.putInt(0)
        buffer.putInt(0)
        buffer.putInt(0)
        buffer.putInt(0)
        buffer.putInt(0)

        buffer.putInt(xDivs[0])
        buffer.putInt(xDivs[1])
        buffer.putInt(yDivs[0])
        buffer.putInt(yDivs[1])
        for (i in 0..8) {
            buffer.putInt(1)
        }
        return buffer.array()
    }
}
