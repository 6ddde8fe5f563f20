/*
 * Gates screens on the login state held by App.loginManager: each checkLogin variant returns that
 * state and, when logged out, starts LoginActivity from an activity or from a fragment's host.
 */
package com.fx.fish.ext

import android.app.Activity
import android.content.Intent
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.App
import com.fx.fish.activity.LoginActivity

internal object Ext {
    fun Activity.checkLogin(): Boolean {
        val hasLogin = App.loginManager.hasLogin()
        if (!hasLogin) {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        return hasLogin
    }

    fun BaseFragment.checkLogin(): Boolean {
        val hasLogin = App.loginManager.hasLogin()
        if (!hasLogin) {
            val act = activity
            // A fragment may be detached or its host may be closing; then no login screen opens,
            // but false is still returned.
            if (act != null && !act.isFinishing) {
                act.startActivity(Intent(act, LoginActivity::class.java))
            }
        }
        return hasLogin
    }

    /**
     * Runs the action when logged in; otherwise opens LoginActivity, as checkLogin does.
     */
    fun requireLoginForAction(fragment: BaseFragment, action: () -> Unit) {
        if (fragment.checkLogin()) action()
    }
}
