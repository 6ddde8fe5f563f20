// Stand-in for Android-PickerView 3.2.7 (not served by Maven Central): only the members this app calls, written from its callers.
package com.bigkoo.pickerview.lib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * A vertical wheel of items (shown with toString()); the selected one sits in the middle between
 * two divider lines. Dragging moves it and snaps to the nearest item on release; tapping an item
 * above or below the middle selects it. No fling.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val visibleItems = 7
    private var downY = 0f
    private var dragOffset = 0f

    var items: List<*> = emptyList<Any?>()
        set(value) { field = value; currentItem = currentItem; requestLayout() }

    /** Index of the selected item: kept within the items, wrapping around when cyclic. */
    var currentItem = 0
        set(value) {
            field = when {
                items.isEmpty() -> maxOf(0, value)
                isCyclic -> Math.floorMod(value, items.size)
                else -> value.coerceIn(0, items.size - 1)
            }
            invalidate()
        }
    var isCyclic = false
    var textColorOut = 0xffa8a8a8.toInt()
    var textColorCenter = 0xff2a2a2a.toInt()
    var dividerColor = 0xffd5d5d5.toInt()
    /** Shown after the middle item only (isCenterLabel) or after every item. */
    var label: String? = null
    var isCenterLabel = true
    /** In pixels. */
    var textSize = 18 * density
        set(value) { field = value; requestLayout() }

    private val itemHeight get() = textSize * 2f

    private fun text(index: Int) = items[index].toString() + if (!isCenterLabel && label != null) label else ""

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        paint.textSize = textSize
        val widest = items.indices.maxOfOrNull { paint.measureText(text(it)) } ?: 0f
        val w = widest + paint.measureText(label ?: "") + 16 * density
        setMeasuredDimension(resolveSize(w.toInt(), widthMeasureSpec), resolveSize((itemHeight * visibleItems).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.textSize = textSize
        val cy = height / 2f
        val cx = width / 2f
        paint.color = dividerColor
        canvas.drawLine(0f, cy - itemHeight / 2, width.toFloat(), cy - itemHeight / 2, paint)
        canvas.drawLine(0f, cy + itemHeight / 2, width.toFloat(), cy + itemHeight / 2, paint)
        if (items.isEmpty()) return
        val kMin = floor((-cy - dragOffset) / itemHeight).toInt() - 1
        val kMax = ceil((cy - dragOffset) / itemHeight).toInt() + 1
        for (k in kMin..kMax) {
            var index = currentItem + k
            if (isCyclic) index = Math.floorMod(index, items.size) else if (index !in items.indices) continue
            val y = cy + k * itemHeight + dragOffset
            val centered = abs(y - cy) < itemHeight / 2
            paint.color = if (centered) textColorCenter else textColorOut
            val baseline = y + textSize / 3
            canvas.drawText(text(index), cx, baseline, paint)
            if (centered && isCenterLabel && label != null) {
                paint.textAlign = Paint.Align.LEFT
                canvas.drawText(label!!, cx + paint.measureText(text(index)) / 2 + 4 * density, baseline, paint)
                paint.textAlign = Paint.Align.CENTER
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                dragOffset = event.y - downY
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val delta = if (abs(event.y - downY) < ViewConfiguration.get(context).scaledTouchSlop) {
                    performClick()
                    ((event.y - height / 2f) / itemHeight).roundToInt()
                } else {
                    -(dragOffset / itemHeight).roundToInt()
                }
                // The wheel jumps straight to the new item with no snap animation, unlike
                // Android-PickerView's WheelView, which scrolls smoothly to the nearest item after
                // a drag or tap.
                dragOffset = 0f
                currentItem += delta
            }
            MotionEvent.ACTION_CANCEL -> {
                dragOffset = 0f
                invalidate()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
