package com.fx.baselibrary

import android.annotation.SuppressLint
import android.provider.Settings

/**
 * acquireIdentity never returns null: a missing ANDROID_ID becomes an empty string.
 */
object BaseConstant {
    /** Intent extra of a host activity: the class name of the fragment it shows. */
    const val FRAGMENT_NAME = "fragment_name"
    /** Intent extra of a host activity: the arguments of that fragment. */
    const val FRAGMENT_BUNDLE = "fragment_bundle"

    /** The id of this device, sent with a login. */
    @SuppressLint("HardwareIds")
    fun acquireIdentity(): String =
        Settings.Secure.getString(BaseApplication.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
