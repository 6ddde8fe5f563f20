/*
 * Builds a ProgressDialog from its arguments and returns it unshown, typed as a plain Dialog, so
 * the caller shows and dismisses it.
 */
package com.fx.baselibrary.widget

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

object MyProgressDialog {
    /** A progress dialog set up as given, not yet shown. */
    @JvmStatic
    fun newDialog(context: Context, title: String, message: String, indeterminate: Boolean, cancelable: Boolean,
                  cancelListener: DialogInterface.OnCancelListener?): Dialog = ProgressDialog(context).apply {
        setTitle(title)
        setMessage(message)
        isIndeterminate = indeterminate
        setCancelable(cancelable)
        // A null listener means a cancel runs no callback; with cancelable false, Back does not
        // cancel.
        setOnCancelListener(cancelListener)
    }
}
