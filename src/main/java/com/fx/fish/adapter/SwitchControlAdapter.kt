/*
 * Lists TimeSetConfig periods as numbered rows showing start and end time, tempNum and a
 * caller-set suffix. Taps on a row's delete icon go to a single listener.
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

class SwitchControlAdapter(context: Context):ArraysAdapter<TimeSetConfig>(context){
    /**
     * Text appended after tempNum on every row. It is empty by default and only shows on rows
     * bound after it is set.
     */
    var suffix:String = ""

    override fun bindView(view: View, position: Int, data: TimeSetConfig) {
        // The label is numbered from one, so position 0 shows as period 1.
        view.findViewById<TextView>(R.id.timeView).text = "时段${position+1}"+" :  " + "  ${data.startTime}-${data.endTime}  ${data.tempNum}${suffix}"
        view.findViewById<ImageView>(R.id.delete).setOnClickListener {
            // Only the position is passed, and the caller does the removal. Taps are ignored until
            // a listener is set.
            mListener?.invoke(position)
        }
    }

    override fun newView(position: Int, data: TimeSetConfig?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.switch_control_row_layout , null)
    }

    private var mListener:((position : Int) -> Unit)? = null

    fun setonDeleteClickListener(listener : (position : Int) -> Unit){
        mListener = listener
    }
}
