package com.fx.baselibrary.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window

/**
 * A dialog without a title, placed at the given gravity of the screen.
 */
open class SimpleDialog(context: Context, gravity: Int) : Dialog(context) {
    init {
        // requestWindowFeature must come before content is set, so it is done in init.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setGravity(gravity)
        // A transparent window lets the content's own background show without the default frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /** Stretches the dialog over the screen's width. */
    fun fullScreen() {
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
