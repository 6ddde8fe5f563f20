package com.fx.fish.utils.picasso

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the corners of the image, leaving them transparent. The
 * radius is in pixels of the image Picasso hands over (after any resize). Without one, the radius
 * is an eighth of the image's shorter side, so the corners look the same whatever the size of the
 * downloaded picture.
 */
class RoundedCornersTransform private constructor(
        private val radius: Float,
        private val relative: Boolean
) : Transformation {

    constructor() : this(DEFAULT_FRACTION, true)

    constructor(radius: Float) : this(radius, false)

    override fun transform(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        // In relative mode radius holds a fraction of the shorter side: a 400x300 image with the
        // default 1/8 gets r = 300 * 0.125 = 37.5 px.
        val r = if (relative) Math.min(width, height) * radius else radius
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The rect below matches the bitmap size, so the shader maps source pixels one to one and
        // CLAMP only decides the edge pixels.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(output).drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), r, r, paint)
        // Picasso requires the source to be recycled when another bitmap is returned.
        source.recycle()
        return output
    }

    /**
     * The two modes and each radius need distinct keys, or Picasso's cache could return a bitmap
     * rounded another way.
     */
    override fun key(): String = if (relative) "rounded(fraction=$radius)" else "rounded(radius=$radius)"

    companion object {
        private const val DEFAULT_FRACTION = 1 / 8f
    }
}
