package com.fx.baselibrary.widget.gallery

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * A pager that turns to its next page every few seconds while it is attached to a window.
 */
class AutoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private val interval = 4000L
    private val next = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            // With one page or none nothing turns but the timer keeps running; the last page wraps
            // to 0.
            if (count > 1) setCurrentItem((currentItem + 1) % count, true)
            postDelayed(this, interval)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach starts one loop, which reposts itself until detach.
        postDelayed(next, interval)
    }

    override fun onDetachedFromWindow() {
        // Removed before detaching so the self-posting loop stops with the view.
        removeCallbacks(next)
        super.onDetachedFromWindow()
    }
}
