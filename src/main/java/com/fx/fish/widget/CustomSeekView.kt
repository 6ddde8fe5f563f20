package com.fx.fish.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.fx.fish.R
import kotlin.math.ceil

class CustomSeekView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private val bg: Bitmap by lazy {
        (resources.getDrawable(R.mipmap.progress_bg) as BitmapDrawable).bitmap
    }
    private val point: Bitmap by lazy {
        (resources.getDrawable(R.mipmap.progress_point) as BitmapDrawable).bitmap
    }
    private var thumbX = 0f
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Extra room of one thumb size, so the thumb can be drawn past the track edges without
        // clipping.
        setMeasuredDimension(bg.width + point.width, bg.height + point.height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val halfThumb = point.width / 2f
        // Shifts the origin by half the thumb, so thumb centre at (thumbX, pY(thumbX)) stays inside
        // the view when thumbX is 0 or bg.width.
        canvas.translate(halfThumb, halfThumb)
        canvas.drawBitmap(bg, 0f, 0f, null)
        canvas.drawBitmap(point, thumbX - halfThumb, pY(thumbX) - halfThumb, null)

    }

    // Vertical position of the thumb on the parabolic track for the given x.
    private fun pY(pX: Float): Float {
        // Parabola with its vertex at x = bg.width/2 - 10: y is 0 there and (bg.height - 10) at x
        // = 0; e.g. width 220 gives vertex at 100.
        return (bg.height - 10).toFloat() * Math.pow(((pX / (bg.width / 2f - 10) - 1)).toDouble(), 2.0).toFloat()
    }

    fun setProgress(progress: Int) {
        Log.d(javaClass.simpleName, "setProgress: $progress")
        if (progress < 0 || progress > 100) {
            return
        }
        // Maps 0..100 to 0..bg.width; e.g. width 200 and progress 25 gives thumbX = 50.
        // Out-of-range values are ignored.
        thumbX = (bg.width * progress / 100.0f)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // The track is drawn half a thumb in (see onDraw). Touches outside the track are
                // consumed but leave the thumb where it was.
                val x = event.x - point.width / 2f
                if (x < 0 || x > bg.width) {
                    return@onTouchEvent true
                }
                thumbX = x
                // Rounding up means any touch past x = 0 reports at least 1, and x = bg.width
                // reports 100.
                val progress = ceil((thumbX * 100.0) / bg.width)
                listener?.progressChange(progress.toInt())
                invalidate()
            }
            else -> {
            }
        }
        // Always true, so the view keeps receiving MOVE events after DOWN.
        return true
    }
    private var listener: OnProgressChangeListener?=null
    fun setProgressListener(listener: OnProgressChangeListener){
        this.listener=listener
    }
    interface OnProgressChangeListener{
        fun progressChange(progress:Int)
    }
}
