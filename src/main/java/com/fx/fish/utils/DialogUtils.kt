/*
 * Shows a centered SimpleDialog with a title, an optional text field and cancel and confirm
 * buttons; both public entry points route to one builder that toggles the field. Cancel always
 * dismisses, while confirm hands the EditText to the caller's callback and closes the dialog only
 * if that returns true.
 */
package com.fx.fish.utils

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.R

object DialogUtils {

    /**
     * Returning false from onClick keeps the dialog open.
     */
    interface onClickDialogButton {
        fun onClick(v: View): Boolean
    }

    /**
     * The view's minimum width is set in dp through DensityUtil, so the dialog keeps 240dp
     * regardless of screen density.
     */
    private fun innerShowDialog(context: Context, title: String, showInput: Boolean, hint: String, onClickListener: onClickDialogButton) {
        val simpleDialog = SimpleDialog(context, Gravity.CENTER)
        val view = View.inflate(context, R.layout.input_dialog_layout, null)
        view.minimumWidth = DensityUtil.dip2px(240f)
        val tvTitle = view.findViewById<TextView>(R.id.dialog_title)
        tvTitle.setText(title)
        val nameEdt = view.findViewById<EditText>(R.id.nameEdit)
        if (showInput) {
            nameEdt.hint = hint
            nameEdt.visibility = View.VISIBLE
        } else {
            nameEdt.visibility = View.GONE
            val layoutParams = tvTitle.layoutParams
            // The title row takes twice its height to fill the space left by the hidden field.
            layoutParams.height = layoutParams.height * 2
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener { simpleDialog.dismiss() }
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            // The EditText is passed even when hidden, so a showDialog callback receives a gone,
            // unfilled field.
            val ret: Boolean = onClickListener.onClick(nameEdt)
            if (ret) {
                simpleDialog.dismiss()
            }
        }
        simpleDialog.setContentView(view)
        simpleDialog.show()
    }

    fun showDialog(context: Context, title: String, onClickListener: onClickDialogButton) {
        // The empty hint is never shown because the field is hidden.
        innerShowDialog(context, title, false, "", onClickListener)
    }

    fun showInputDialog(context: Context, title: String, hint: String, onClickListener: onClickDialogButton) {
        innerShowDialog(context, title, true, hint, onClickListener)
    }
}
