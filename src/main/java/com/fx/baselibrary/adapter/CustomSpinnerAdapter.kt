/*
 * Shows each SpinnerItem as a custom_spinner_item row with an optional icon and a title; newView
 * only inflates the layout, and bindView fills that row's icon and title from the item.
 */
package com.fx.baselibrary.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import com.fx.baselibrary.R
import com.fx.baselibrary.entity.SpinnerItem

class CustomSpinnerAdapter(context: Context): ArraysAdapter<SpinnerItem>(context) {

    override fun bindView(view: View, position: Int, data: SpinnerItem) {
        view.let {
            // A positive icon value is treated as a drawable resource; 0 or below hides the icon.
            it.findViewById<ImageView>(R.id.icon).visibility = if (data.icon > 0) View.VISIBLE else View.GONE
            it.findViewById<ImageView>(R.id.icon).setImageResource(data.icon)
            it.findViewById<CheckedTextView>(R.id.title).text = data.text
        }
    }

    override fun newView(position: Int, data: SpinnerItem, parent: ViewGroup): View? {
        // With a null parent, the root's layout_* attributes in the XML are ignored.
        return mInflater.inflate(R.layout.custom_spinner_item, null)
    }

}
