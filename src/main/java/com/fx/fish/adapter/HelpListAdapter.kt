/*
 * Binds each HelpListItem into help_list_item_layout by writing its title into titleView; nothing
 * else in the row changes.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.R
import com.fx.fish.entity.HelpListItem

class HelpListAdapter(context: Context) : ArraysAdapter<HelpListItem>(context) {
    /**
     * Reads the item passed in rather than looking it up by position.
     */
    override fun bindView(view: View, position: Int, data: HelpListItem) {
        (view.findViewById(R.id.titleView) as TextView).text = data.title
    }

    override fun newView(position: Int, data: HelpListItem?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.help_list_item_layout, null)
    }

}
