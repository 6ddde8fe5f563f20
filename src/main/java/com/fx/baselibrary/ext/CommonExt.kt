/*
 * Holds Kotlin extensions for fragment checks, screen navigation, string defaults, URL coding and
 * hiding the keyboard. Navigation helpers build an explicit Intent for an activity type given as a
 * reified type argument. The plain helpers copy the bundle's entries straight into the Intent. The
 * navigate2Fragment helpers instead store the fragment class name and the whole bundle under the
 * BaseConstant keys, for the receiving activity to read.
 */
package com.fx.baselibrary.ext

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.inputmethod.InputMethodManager
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.fragment.BaseFragment
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * True only while the fragment is attached to an activity that is not finishing.
 */
fun Fragment.enable() = activity!=null && !activity!!.isFinishing

/**
 * Gives an Intent with no target component; even a null bundle is still put under FRAGMENT_BUNDLE.
 */
fun Class<out Fragment>.intent(bundle: Bundle? = null): Intent {
    return Intent().putExtra(BaseConstant.FRAGMENT_NAME, this.name).putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
}

private inline fun <reified T: Activity> Application.navigate(bundle: Bundle? = null) {
    var intent = Intent(this, T::class.java)
    // Needed to start an activity from the application context, which has no task of its own.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    bundle?.let{ intent.putExtras(it) }
    startActivity(intent)
}

private inline fun <reified T: Activity> Activity.navigate(bundle: Bundle? = null) {
    var intent = Intent(this, T::class.java)
    bundle?.let{ intent.putExtras(it) }
    startActivity(intent)
}

private inline fun <reified T: Activity> Fragment.navigate(bundle: Bundle? = null) {
    var intent = Intent(context, T::class.java)
    bundle?.let{ intent.putExtras(it) }
    startActivity(intent)
}

/**
 * When no code is given, the request code comes from BaseActivity.DEFAULT_REQUEST_CODE.
 */
private inline fun <reified T: Activity> Activity.navigateForResult(bundle: Bundle? = null, requestCode: Int = BaseActivity.DEFAULT_REQUEST_CODE) {
    var intent = Intent(this, T::class.java)
    bundle?.let{ intent.putExtras(it) }
    startActivityForResult(intent, requestCode)
}

private inline fun <reified T: Activity> Fragment.navigateForResult(bundle: Bundle? = null, requestCode: Int = BaseFragment.DEFAULT_REQUEST_CODE) {
    var intent = Intent(context, T::class.java)
    bundle?.let{ intent.putExtras(it) }
    startActivityForResult(intent, requestCode)
}

/**
 * A requestCode of -1 means a plain start; any other value, e.g. 5, starts for a result with 5.
 */
private inline fun <reified T:Activity, reified F:Fragment> Activity.navigate2Fragment(bundle: Bundle? = null, requestCode: Int = -1) {
    var intent = Intent(this, T::class.java)
    intent.putExtra(BaseConstant.FRAGMENT_NAME, F::class.java.name)
    intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
    if (requestCode != -1) {
        startActivityForResult(intent, requestCode)
        return
    }
    startActivity(intent)
}

private inline fun <reified T:Activity, reified F:Fragment> Fragment.navigate2Fragment(bundle: Bundle? = null, requestCode: Int = -1) {
    var intent = Intent(context, T::class.java)
    intent.putExtra(BaseConstant.FRAGMENT_NAME, F::class.java.name)
    intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
    if (requestCode != -1) {
        startActivityForResult(intent, requestCode)
        return
    }
    startActivity(intent)
}

private inline fun <reified T:Fragment> intent(bundle: Bundle? = null): Intent {
    return Intent().putExtra(BaseConstant.FRAGMENT_NAME, T::class.java.name).putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
}

private inline fun <reified T:Activity> Fragment.navigate(extIntent: Intent? = null) {
    var intent = Intent(context, T::class.java)
    // Copies only extras from extIntent, not its action, data or flags.
    intent.putExtras(if (extIntent!=null) extIntent.extras else null)
    startActivity(intent)
}

/**
 * Null or "" gives default; " " is returned unchanged because its length is 1.
 */
fun valueOrDefault(value: String?, default: String) = if (value==null || value.length==0) default else value

fun String.urlencode(enc: String = "utf-8"): String {
    // Uses form encoding, so a space becomes "+".
    return URLEncoder.encode(this, enc)
}

fun String.urldecode(enc: String = "utf-8"): String {
    return URLDecoder.decode(this, enc)
}

//隐藏软键盘
fun hideInputMethod(activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Does nothing when no view in the activity has focus.
    activity.currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS) }
}
