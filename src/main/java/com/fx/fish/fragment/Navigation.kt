/*
 * All the helpers build the same intent to AppFragmentActivity, carrying the fragment class name
 * and arguments under the BaseConstant keys. The variants differ only in the context used and
 * whether a result is expected.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.activity.AppFragmentActivity

/** Opens the named fragment in AppFragmentActivity. */
fun Activity.startFragment(fragmentName: String, args: Bundle? = null) {
    startActivity(fragmentIntent(this, fragmentName, args))
}

fun BaseFragment.startFragment(fragmentName: String, args: Bundle?) {
    // Uses the fragment's context, so the fragment must be attached.
    startActivity(fragmentIntent(context, fragmentName, args))
}

fun BaseFragment.startFragmentForResult(fragmentName: String, requestCode: Int, args: Bundle?) {
    startActivityForResult(fragmentIntent(context, fragmentName, args), requestCode)
}

/** Opens fragment F in AppFragmentActivity, its result coming back under DEFAULT_REQUEST_CODE. */
inline fun <reified F : Fragment> BaseFragment.startFragmentForResult(args: Bundle?) {
    // The reified type supplies the class name, so callers name the fragment by type rather than
    // by string.
    startFragmentForResult(F::class.java.name, BaseFragment.DEFAULT_REQUEST_CODE, args)
}

/**
 * args may be null. The extra is then stored as a null Bundle.
 */
private fun fragmentIntent(context: android.content.Context, fragmentName: String, args: Bundle?): Intent =
    Intent(context, AppFragmentActivity::class.java)
        .putExtra(BaseConstant.FRAGMENT_NAME, fragmentName)
        .putExtra(BaseConstant.FRAGMENT_BUNDLE, args)
