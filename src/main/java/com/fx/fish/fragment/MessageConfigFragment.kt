/*
 * Builds one switch row per kind when the view is created. Each row is bound to its own
 * preference-backed property, and every toggle writes the new value at once.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.R
import com.fx.fish.widget.AppSwitchPreference

/**
 * Message settings: one switch for each kind of message, each kept in the preferences as
 * "msg_<kind>" (on by default).
 */
class MessageConfigFragment : BaseFragment() {
    /**
     * Keys come from the position: the first kind is msg_1, the second msg_2. Reordering this list
     * would move stored settings to other kinds.
     */
    private val kinds = listOf("系统消息", "断网、设备故障", "潜在硬件隐患报警", "温度范围报警")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.message_config_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Sets the title on the host's title bar, so the host layout must contain navTitle, as
        // AppFragmentActivity's does.
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "消息设置"
        val container = view!!.findViewById<LinearLayout>(R.id.container)
        // The delegated local is created once per row, and the row's listener captures it, so each
        // switch reads and writes only its own key.
        kinds.forEachIndexed { index, title ->
            var enabled by Preference("msg_${index + 1}", true)
            container.addView(AppSwitchPreference(context).apply {
                setTitle(title)
                appSwitch.isChecked = enabled
                appSwitch.setOnCheckedChangeListener { _, checked -> enabled = checked }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.action_bar_height)))
        }
    }
}
