/*
 * Draws realCount circles in a row and a filled circle over the current page. It takes the page
 * index modulo realCount, so a pager with more pages than dots still maps onto them. It listens to
 * the pager given to setViewPager and redraws on every scroll step; unless snap is set, the filled
 * circle slides between dots with the scroll offset. Nothing is drawn until setRealCount gives a
 * positive count.
 */
package com.fx.baselibrary.widget.gallery

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * One circle for each real page of a looping pager, the current one filled.
 */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs),
    ViewPager.OnPageChangeListener {
    var radius = 8f
    var pageColor = 0
    var fillColor = 0
    var strokeColor = 0
    var strokeWidth = 0f
    private var pager: ViewPager? = null
    private var realCount = 0
    private var current = 0
    private var snap = false
    private var centered = true
    private var righted = false
    private var scrollOffset = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setViewPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(this)
        pager = viewPager
        viewPager.addOnPageChangeListener(this)
        current = viewPager.currentItem
        invalidate()
    }

    fun setRealCount(count: Int) {
        realCount = count
        invalidate()
    }

    fun setSnap(snap: Boolean) {
        this.snap = snap
    }

    fun setCentered(centered: Boolean) {
        this.centered = centered
        invalidate()
    }

    fun setRighted(righted: Boolean) {
        this.righted = righted
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (realCount <= 0) return
        // Centres are three radii apart, and total spans from the first circle's left edge to the
        // last one's right edge. Example: radius 8 and 4 dots give gap 24 and total 24*3 + 16 =
        // 88.
        val gap = radius * 3
        val total = gap * (realCount - 1) + radius * 2
        // centered, which ignores padding, wins over righted; adding the radius turns the row's
        // left edge into the first centre.
        val left = when {
            centered -> (width - total) / 2
            righted -> width - paddingRight - total
            else -> paddingLeft.toFloat()
        } + radius
        val cy = height / 2f
        for (i in 0 until realCount) {
            paint.style = Paint.Style.FILL
            paint.color = pageColor
            canvas.drawCircle(left + i * gap, cy, radius, paint)
            if (strokeWidth > 0) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = strokeWidth
                paint.color = strokeColor
                canvas.drawCircle(left + i * gap, cy, radius, paint)
            }
        }
        val selected = current % realCount
        // Example: during a swipe from page 1 at offset 0.5, the fill sits halfway between the
        // second and third dots.
        val shift = if (snap) 0f else scrollOffset * gap
        paint.style = Paint.Style.FILL
        paint.color = fillColor
        canvas.drawCircle(left + selected * gap + shift, cy, radius, paint)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        current = position
        scrollOffset = positionOffset
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        current = position
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
