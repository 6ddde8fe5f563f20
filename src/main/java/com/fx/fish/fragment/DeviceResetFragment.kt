/*
 * Shows the network-configuration failure screen, whose reset button only shows a toast and closes
 * the host activity.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R

class DeviceResetFragment :BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.connection_fail_layout,container, false);
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title view is found through the activity's decor view, so it is located anywhere in
        // the window, not only inside this fragment's layout.
        requireActivity().window.decorView.run {
            findViewById<TextView>(R.id.navTitle).setText("网络配置失败")
        }
        view!!.findViewById<TextView>(R.id.resetBtn).setOnClickListener {
            ToastUtil.show("开始重置")
            requireActivity().finish()
        }
    }
}
