package com.fx.fish.utils.picasso

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that crops the image to the largest centred circle; the result is a
 * square bitmap, transparent outside the circle.
 */
class CircleImageTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Shifts the source so that its centre square lands on the output.
        val matrix = Matrix()
        // Example: a 300x200 source gives size 200, a shift of -50 in x and 0 in y.
        matrix.setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f)
        shader.setLocalMatrix(matrix)
        paint.shader = shader
        val r = size / 2f
        Canvas(output).drawCircle(r, r, r, paint)
        // Picasso requires the source to be recycled when another bitmap is returned.
        source.recycle()
        return output
    }

    /**
     * Picasso caches results by this key; every instance gives the same shape, so one fixed key
     * serves.
     */
    override fun key(): String = "circle"
}
