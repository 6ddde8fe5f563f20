package com.fx.fish.utils

import android.app.Activity

/**
 * Keeps the activity's content above the soft keyboard when the window itself is not resized for
 * it. The same resizing as [AndroidBug5497Workaround], for screens that need no show/hide
 * callbacks; it stays active for the life of the activity's window.
 */
object SoftHideKeyBoardUtil {
    @JvmStatic
    fun assistActivity(activity: Activity) {
        // No reference is kept, so this resizing can't be turned off from here.
        AndroidBug5497Workaround.assistActivity(activity)
    }
}
