/*
 * Keeps at most one toast on screen: each show cancels the previously shown toast, if it still
 * exists, before showing the new one.
 */
package com.fx.baselibrary.util

import android.content.Context
import android.text.TextUtils
import android.widget.Toast

import com.fx.baselibrary.BaseApplication

import java.lang.ref.WeakReference

/**
 * 缓存toast.
 * 避免重复弹出
 */

object ToastUtil {

    /**
     * Weak, so the cache never keeps a toast or its context alive; once it is collected there is
     * simply nothing to cancel.
     */
    private var toastCache: WeakReference<Toast>? = null

    private val lastToast: Toast?
        get() {
            return if (toastCache == null) null else toastCache!!.get()
        }


    fun clear() {
        lastToast?.cancel()
    }

    @JvmOverloads
    private fun show(context: Context, resId: Int, duration: Int = Toast.LENGTH_SHORT) {
        show(context, context.getString(resId), duration)
    }

    @JvmOverloads
    fun show(context: Context, text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        lastToast?.cancel()
        val aToast = Toast.makeText(context, text, duration)
        toastCache = WeakReference(aToast)
        aToast.show()
    }

    fun show(resId: Int) {
        show(BaseApplication.instance, resId)
    }

    /**
     * Null or empty text shows nothing and leaves the previous toast in place.
     */
    fun show(text: CharSequence?) {
        if (text != null && !TextUtils.isEmpty(text)) {
            show(BaseApplication.instance, text)
        }
    }


}
