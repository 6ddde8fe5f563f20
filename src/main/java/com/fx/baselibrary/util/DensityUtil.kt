/*
 * Converts dp to pixels at the app's density: 10dp at density 2.75 gives 28.
 */
package com.fx.baselibrary.util

import com.fx.baselibrary.BaseApplication

object DensityUtil {
    /** dp to pixels, rounded. */
    @JvmStatic
    fun dip2px(dp: Float): Int = (dp * BaseApplication.instance.resources.displayMetrics.density + 0.5f).toInt()
}
