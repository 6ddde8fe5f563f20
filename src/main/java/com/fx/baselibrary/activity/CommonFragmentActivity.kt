package com.fx.baselibrary.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.TextView
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.R

/**
 * Shows the one fragment that its intent names (BaseConstant.FRAGMENT_NAME), with the arguments
 * it carries (BaseConstant.FRAGMENT_BUNDLE), under a title bar that follows the activity's title.
 */
open class CommonFragmentActivity : BaseActivity() {

    protected open val layoutId: Int = R.layout.common_fragment_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            // Throws when the name extra names no loadable Fragment class.
            val fragment = Fragment.instantiate(this, intent.getStringExtra(BaseConstant.FRAGMENT_NAME),
                intent.getBundleExtra(BaseConstant.FRAGMENT_BUNDLE))
            supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit()
        }
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        // A subclass layout may lack the title view, so the lookup is nullable.
        findViewById<TextView?>(R.id.mainTitle)?.text = title
    }

    fun setCustomTitleColor(color: Int) {
        findViewById<TextView?>(R.id.mainTitle)?.setTextColor(color)
    }
}
