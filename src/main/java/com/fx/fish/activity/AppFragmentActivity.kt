package com.fx.fish.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.fx.baselibrary.activity.CommonFragmentActivity
import com.fx.fish.R

/**
 * The host that every second-level screen opens in, under the app's title bar (titleBar with
 * navLeftIcon as back, navTitle, navRightText and navRightIcon), which the fragments set up
 * themselves. Opened with "shouldStartMain", it leaves to MainActivity.
 */
class AppFragmentActivity : CommonFragmentActivity() {

    override val layoutId: Int = R.layout.app_fragment_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.navLeftIcon).setOnClickListener { onBackPressed() }
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        // Nullable lookup: layouts without navTitle just skip it.
        findViewById<TextView?>(R.id.navTitle)?.text = title
    }

    fun setFullScreenMode(enable: Boolean) {
        findViewById<View>(R.id.titleBar).visibility = if (enable) View.GONE else View.VISIBLE
        // The title bar and the status bar are hidden and shown together.
        if (enable) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun finish() {
        // MainActivity is started before finishing, so leaving this screen lands on the tab
        // screen.
        if (intent.getBooleanExtra("shouldStartMain", false)) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        super.finish()
    }
}
