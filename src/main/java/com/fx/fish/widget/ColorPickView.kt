package com.fx.fish.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Round colour picker: the hue goes around the wheel and the saturation grows from white in the
 * centre to the pure hue at the rim (brightness is always full). Touching or dragging on the
 * wheel picks the colour under the finger, marks it with a ring and reports it as an opaque ARGB
 * int to the listener.
 */
class ColorPickView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val markerRadius = 8 * density

    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f

    /**
     * The marker as an offset from the centre in units of the radius, so it stays on the same
     * colour when the view changes size; [picked] is false until the user first picks a colour.
     */
    private var markerX = 0f
    private var markerY = 0f
    private var picked = false

    private var listener: ((color: Int) -> Unit)? = null

    /** Sets the listener told the colour on every touch that changes it; null removes it. */
    fun setOnColorChangedListener(listener: ((color: Int) -> Unit)?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Square, 200dp unless the layout says otherwise.
        val preferred = (200 * density).toInt()
        // An exact side is kept as given; any other side takes the smaller of the two. At density
        // 2, exactly 300 wide and at most 500 tall gives 300x300.
        val width = resolveSize(preferred, widthMeasureSpec)
        val height = resolveSize(preferred, heightMeasureSpec)
        val size = Math.min(width, height)
        setMeasuredDimension(
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) width else size,
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) height else size
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val contentWidth = w - paddingLeft - paddingRight
        val contentHeight = h - paddingTop - paddingBottom
        centerX = paddingLeft + contentWidth / 2f
        centerY = paddingTop + contentHeight / 2f
        // Room is kept for the marker, so it can sit on the rim without being clipped.
        radius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f - markerRadius - 2 * markerPaint.strokeWidth)
        if (radius > 0) {
            // HUES starts and ends on red so the sweep has no seam at 3 o'clock.
            huePaint.shader = SweepGradient(centerX, centerY, HUES, null)
            // White fading to transparent at the rim, drawn over the hues, gives the white-to-hue
            // saturation.
            whitePaint.shader = RadialGradient(centerX, centerY, radius, Color.WHITE, 0x00FFFFFF,
                    Shader.TileMode.CLAMP)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (radius <= 0) {
            return
        }
        canvas.drawCircle(centerX, centerY, radius, huePaint)
        canvas.drawCircle(centerX, centerY, radius, whitePaint)
        if (picked) {
            // A white ring inside a dark one, so the marker shows on light and dark colours.
            val x = centerX + markerX * radius
            val y = centerY + markerY * radius
            markerPaint.color = Color.DKGRAY
            // The dark ring sits one stroke width outside the white one.
            canvas.drawCircle(x, y, markerRadius + markerPaint.strokeWidth, markerPaint)
            markerPaint.color = Color.WHITE
            canvas.drawCircle(x, y, markerRadius, markerPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || radius <= 0) {
            return false
        }
        val dx = event.x - centerX
        val dy = event.y - centerY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a touch that starts on the wheel picks; around it the touch is left alone.
                if (Math.hypot(dx.toDouble(), dy.toDouble()) > radius + markerRadius) {
                    return false
                }
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                pick(dx, dy)
            }
            // Returning false on ACTION_DOWN stops the rest of that gesture arriving here, so
            // moves only come after an accepted down.
            MotionEvent.ACTION_MOVE -> pick(dx, dy)
            MotionEvent.ACTION_UP -> {
                pick(dx, dy)
                parent?.requestDisallowInterceptTouchEvent(false)
                // Reports the gesture as a click for click listeners and accessibility.
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /** Moves the marker to the touch, kept on the wheel, and reports its colour if it changed. */
    private fun pick(dx: Float, dy: Float) {
        val distance = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Inside the wheel the offset is divided by the radius; outside, by its own length, which
        // puts it on the rim at the same angle. Radius 100: (30,40) gives (0.3,0.4), (0,150) gives
        // (0,1).
        val scale = if (distance > radius) 1f / distance else 1f / radius
        // Null before the first pick, so the first pick always reports.
        val oldColor = if (picked) colorAt(markerX, markerY) else null
        markerX = dx * scale
        markerY = dy * scale
        picked = true
        invalidate()
        val color = colorAt(markerX, markerY)
        if (color != oldColor) {
            listener?.invoke(color)
        }
    }

    /**
     * The colour at an offset from the centre in units of the radius: its angle gives the hue,
     * its length the saturation.
     */
    private fun colorAt(x: Float, y: Float): Int {
        // The sweep gradient runs clockwise from 3 o'clock; with y pointing down, atan2 does too.
        var hue = Math.toDegrees(Math.atan2(y.toDouble(), x.toDouble())).toFloat()
        // atan2 gives -180..180; -90 (straight up) becomes 270.
        if (hue < 0) {
            hue += 360f
        }
        // Caps rounding just past 1 on the rim.
        val saturation = Math.min(1f, Math.hypot(x.toDouble(), y.toDouble()).toFloat())
        return Color.HSVToColor(floatArrayOf(hue, saturation, 1f))
    }

    companion object {
        private val HUES = intArrayOf(
                Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
        )
    }
}
