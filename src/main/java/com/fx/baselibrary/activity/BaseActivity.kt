package com.fx.baselibrary.activity

import android.support.v7.app.AppCompatActivity
import com.fx.baselibrary.util.BackCallback

/**
 * The base of every activity: Back goes first to a shown fragment that handles it itself.
 */
open class BaseActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_REQUEST_CODE = 1003
    }

    override fun onBackPressed() {
        // any stops at the first fragment that consumes Back, so later ones are not asked; null
        // entries are skipped.
        val consumed = supportFragmentManager.fragments.orEmpty()
            .any { it != null && it.isVisible && it is BackCallback && it.onBackPressed() }
        if (!consumed) super.onBackPressed()
    }
}
