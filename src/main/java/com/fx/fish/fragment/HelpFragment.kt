/*
 * Inflates the help_fragment layout and, once the view exists, sets the title text in the hosting
 * activity's navigation bar, which it finds through the window's decor view rather than through
 * this fragment's own view.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.R

class HelpFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater!!.inflate(R.layout.help_fragment, container, false)


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "紧急求助"
    }


}
