/*
 * Cross-fades two bitmaps stretched to the view's size. The normal bitmap's opacity follows offset
 * and the selected one's follows 1 - offset; transformPage sets offset and redraws. Since offset
 * starts at 1, the view shows the normal bitmap until told otherwise.
 */
package com.fx.baselibrary.widget.tabLayout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * A tab icon that blends its normal and selected bitmaps: offset 0 shows the selected one, 1 the
 * normal one.
 */
class TabIconView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var normal: Bitmap? = null
    private var selected: Bitmap? = null
    private var offset = 1f
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = Rect()

    fun init(normal: Bitmap, selected: Bitmap) {
        this.normal = normal
        this.selected = selected
        invalidate()
    }

    fun transformPage(offset: Float) {
        this.offset = offset
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        dst.set(0, 0, width, height)
        normal?.let {
            // At offset 0.4 the normal bitmap gets alpha 102, and the selected one, drawn over it,
            // gets 153.
            paint.alpha = (255 * offset).toInt()
            canvas.drawBitmap(it, null, dst, paint)
        }
        selected?.let {
            paint.alpha = (255 * (1 - offset)).toInt()
            canvas.drawBitmap(it, null, dst, paint)
        }
    }
}
