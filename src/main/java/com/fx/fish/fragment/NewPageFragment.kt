/*
 * Shows a centred placeholder TextView built in code, with no layout file, and sets the host
 * activity's title.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.R

/**
 * The user centre's entry for a feature still to come: it says so.
 */
class NewPageFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TextView(context).apply {
            gravity = Gravity.CENTER
            text = "敬请期待"
        }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title view is found through the window's decor view because navTitle belongs to the
        // host activity's layout, not to this fragment's view.
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "新功能"
    }
}
