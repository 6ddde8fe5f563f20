/*
 * Shows Message items in rows built as AppPreference2 views, each with an icon, a title, and a
 * subtitle that joins the equipment name and send time. Every row gets the same height, so about
 * nine fit below the action bar. Only network URLs are loaded through Picasso; otherwise a
 * placeholder colour is shown.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.R
import com.fx.fish.entity.Message
import com.fx.fish.widget.AppPreference2
import com.squareup.picasso.Picasso

class MessageAdapter(context: Context) : ArraysAdapter<Message>(context) {

    val picasso: Picasso by lazy {
        Picasso.with(context)
    }

    /**
     * Computed once, on first use. With a 1920 px screen, a 168 px action bar and getIntValue(20)
     * returning 60, (1920 - 168 - 60) / 9 = 188 px.
     */
    val height: Int by lazy {
        (getScreenInfo().screenHeight - context.resources.getDimension(R.dimen.action_bar_height) - getScreenInfo().getIntValue(20)).toInt().div(9)
    }

    override fun newView(position: Int, data: Message?, parent: ViewGroup?): View {
        return AppPreference2(context)
    }

    override fun bindView(view: View, position: Int, data: Message) {
        (view.findViewById(R.id.iconView) as ImageView?)!!.setImageResource(R.color.transparent)
        if (URLUtil.isNetworkUrl(data.thumbnail)) {
            picasso.load(data.thumbnail).fit().into(view.findViewById(R.id.iconView) as ImageView?)
        } else {
            // Cancelling stops a slow load started for an earlier message in this recycled row
            // from replacing the placeholder later.
            picasso.cancelRequest((view.findViewById(R.id.iconView) as ImageView?)!!)
            (view.findViewById(R.id.iconView) as ImageView?)!!.setBackgroundResource(R.color.imgPlaceHolder)
        }
        (view.findViewById(R.id.titleView) as TextView?)!!.text = data.title
        (view.findViewById(R.id.subTitleView) as TextView?)!!.text = data.equipmentName + " " + data.sendTime
        // Each bind reapplies the fixed height.
        view.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height)
    }
}
