/*
 * Lists TimeSetConfig periods, one row each, showing a 1-based period label with start and end
 * time and the R, G, B and W values. Taps on a row's delete icon go to a single registered
 * callback.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.R
import com.fx.fish.entity.TimeSetConfig

class LampConfigAdapter(context: Context) : ArraysAdapter<TimeSetConfig>(context) {
    /**
     * For position 0 the label reads 时段1 followed by startTime-endTime.
     */
    override fun bindView(view: View, position: Int, data: TimeSetConfig) {
        (view.findViewById(R.id.timeView) as TextView).text = "时段" + (position + 1) + ": " + "  " + data.startTime + "-" + data.endTime
        (view.findViewById(R.id.value) as TextView).text = "R:" + data.r + "   " + "G:" + data.g + "    " + "B:" + data.b + "   " + "W:" + data.w

        (view.findViewById(R.id.delete) as ImageView).setOnClickListener({
            // Passes the position captured at bind time; with no listener set the tap does
            // nothing.
            mListener?.invoke(position)
        })
    }

    override fun newView(position: Int, data: TimeSetConfig?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.lamp_config_cell_layout, null)
    }

    private var mListener: ((position: Int) -> Unit)? = null

    /**
     * Replaces any earlier listener, so only one callback is kept.
     */
    fun setonDeleteClickListener(listener: (position: Int) -> Unit) {
        mListener = listener
    }
}
