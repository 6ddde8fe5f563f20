package com.fx.fish.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

/**
 * Small count badge: white text in a filled circle, which stretches into a pill for counts of two
 * or more digits. Counts above 99 show as "99+". Whether it is shown is up to the caller, through
 * its visibility.
 */
class BadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        TextView(context, attrs, defStyleAttr) {

    private val circle = GradientDrawable().apply {
        // A radius larger than half the height gives round ends at any size.
        cornerRadius = 999 * resources.displayMetrics.density
        setColor(Color.RED)
    }

    init {
        val density = resources.displayMetrics.density
        // A 16dp minimum both ways keeps a single digit in a circle; longer text only widens it
        // into a pill.
        val size = (16 * density).toInt()
        minWidth = size
        minHeight = size
        val padding = (4 * density).toInt()
        setPadding(padding, 0, padding, 0)
        gravity = Gravity.CENTER
        setSingleLine()
        // Drops the font's extra space above and below, so the digits centre in the 16dp height.
        includeFontPadding = false
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        background = circle
    }

    /** Shows [count] on a circle of [color]. */
    fun setCount(count: Int, color: Int) {
        // 100 and above show "99+"; 99 shows "99". Zero and negative counts show as they are.
        text = if (count > MAX_COUNT) "$MAX_COUNT+" else count.toString()
        circle.setColor(color)
    }

    companion object {
        private const val MAX_COUNT = 99
    }
}
