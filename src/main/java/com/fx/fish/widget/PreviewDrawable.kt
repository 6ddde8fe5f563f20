package com.fx.fish.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Fills its bounds with one colour: the lamp colour preview behind the lamp image. Changing the
 * colour redraws the view that has this drawable as its background.
 */
class PreviewDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var color = Color.TRANSPARENT
    private var drawableAlpha = 255
    private var filter: ColorFilter? = null

    /** Sets the ARGB colour to fill with. */
    fun setColor(color: Int) {
        // An unchanged colour causes no redraw.
        if (this.color != color) {
            this.color = color
            invalidateSelf()
        }
    }

    override fun draw(canvas: Canvas) {
        paint.color = color
        // The drawable's own alpha scales the colour's alpha, as with ColorDrawable.
        paint.alpha = Color.alpha(color) * drawableAlpha / 255
        paint.colorFilter = filter
        canvas.drawRect(bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        if (drawableAlpha != alpha) {
            drawableAlpha = alpha
            invalidateSelf()
        }
    }

    override fun getAlpha(): Int = drawableAlpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        filter = colorFilter
        invalidateSelf()
    }

    override fun getColorFilter(): ColorFilter? = filter

    /**
     * Only fully opaque with no filter counts as OPAQUE, since a filter can change alpha.
     */
    override fun getOpacity(): Int = when (Color.alpha(color) * drawableAlpha / 255) {
        255 -> if (filter == null) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT
        0 -> PixelFormat.TRANSPARENT
        else -> PixelFormat.TRANSLUCENT
    }
}
