/*
 * Shows a modal notice that this module is not yet available, with one button that only dismisses
 * it.
 */
package com.fx.baselibrary.util

import android.app.AlertDialog
import android.content.Context

/**
 * 提示
 */

object AlertUtil {
    fun unSupportAlert(context: Context) {
        AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("当前模块尚未开放，敬请期待")
                .setPositiveButton("确定", null)
                .show();
    }
}
