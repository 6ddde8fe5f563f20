/*
 * Shows LampTemplateData rows as a single-choice list: each row shows the mode name and a
 * checkbox, and tapping a row stores its position and redraws every row.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.R
import com.fx.fish.entity.LampTemplateData

class LampTemplateAdapter(context: Context) : ArraysAdapter<LampTemplateData>(context) {

    /**
     * Starts at -1, so no row is checked; only the row click handler below can change it.
     */
    var lastSelected: Int = -1
        private set

    override fun newView(position: Int, data: LampTemplateData?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.lamp_template_cell_layout, null)
    }

    override fun bindView(view: View, position: Int, data: LampTemplateData) {
        val lampName = view.findViewById(R.id.title) as TextView
        val cbCheck = view.findViewById(R.id.checkbox) as CheckBox
        lampName.text = data.modeName
        cbCheck.isChecked = position == lastSelected
        view.setOnClickListener {
            cbCheck.isChecked = true
            lastSelected = position
            // Rebinding all rows unchecks the old choice, because bindView checks a box only when
            // position equals lastSelected.
            notifyDataSetChanged()
        }
    }

}
