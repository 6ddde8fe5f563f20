/*
 * Builds list rows from one fixed fault layout, each as wide as the screen and 70 dp tall;
 * bindView is empty, so the strings never reach the views.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo
import com.fx.fish.R

class FaultListAdapter constructor(  context: Context) : ArraysAdapter<String>(context) {
    override fun bindView(view: View?, position: Int, data: String?)
    {

    }

    override fun newView(position: Int, data: String?, parent: ViewGroup?): View
    {
        // Inflating without a parent drops the root's XML layout params, so explicit list params
        // are set next.
        val v =
            mInflater.inflate(R.layout.fault_row_layout, null)
        v.setLayoutParams(
            AbsListView.LayoutParams(
                    ScreenInfo.getInstance().screenWidth,
            DensityUtil.dip2px(70f)
        ))
        return v
    }
}
