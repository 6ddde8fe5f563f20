/*
 * Holds display metrics for the screen, always storing width and height in portrait order so width
 * is the shorter side. initialScreenInfo only builds and returns a new object; the shared copy is
 * whatever callers store into instance, which getInstance reads back.
 */
package com.fx.baselibrary.util

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

import com.fx.baselibrary.ext.DelegatesExt

/**
 * 屏幕的分辨率类
 */

class ScreenInfo private constructor() {

    /**
     * Renames the JVM getter so it does not clash with the explicit getScreenWidth below; instance
     * is renamed for the same reason.
     */
    @get:JvmName("screenWidth")
    var screenWidth: Int = 0
        private set
    var screenHeight: Int = 0
        private set
    private var screenWidthDip: Int = 0
    private var screenHeightDip: Int = 0
    var scaledDensity: Float = 0f
        private set
    var screenDensity: Float = 0f
        private set
    var screenDensitydpi: Int = 0
        private set

    fun getScreenWidth(): Int = screenWidth

    /** dp to pixels with this screen's density. */
    fun getIntValue(dp: Int): Int = (dp * screenDensity + 0.5f).toInt()

    companion object {
        private val TAG = ScreenInfo::class.java.simpleName
        @get:JvmName("instance")
        var instance: ScreenInfo by DelegatesExt.notNullSingleValue()

        fun getInstance(): ScreenInfo = instance

        fun initialScreenInfo(context: Context): ScreenInfo {
            val screenInfo = ScreenInfo()
            val dm = DisplayMetrics()
            //取得窗口属性
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(dm)
            // 横屏或者竖屏的时候, 对应的宽度和高度就发生了交换:
            val width = dm.widthPixels
            val height = dm.heightPixels
            // A 1920x1080 landscape display is stored as width 1080, height 1920. Equal sides take
            // the else branch, where swapping changes nothing.
            if (height > width) {//竖屏
                screenInfo.screenWidth = width
                screenInfo.screenHeight = height
            } else {//横屏, 手动交换宽度和高度::
                screenInfo.screenWidth = height
                screenInfo.screenHeight = width
            }

            screenInfo.screenDensity = dm.density
            screenInfo.screenDensitydpi = dm.densityDpi

            screenInfo.scaledDensity = dm.scaledDensity
            //像素换算为dip, 四舍五入
            screenInfo.screenWidthDip = (dm.widthPixels / screenInfo.screenDensity + 0.5f).toInt()
            screenInfo.screenHeightDip = (dm.heightPixels / screenInfo.screenDensity + 0.5f).toInt()

            return screenInfo
        }
    }
}
