/*
 * Lists LampViewTemplate entries in a ListView, each row showing a thumbnail, the W/R/G/B values,
 * a description and a title, and marks the row that equals the template passed in as selected. A
 * row is inflated once and then reused, with its ViewHolder kept in the view's tag. Taps go to an
 * optional Handler.Callback as Messages: what 1 carries the template from the apply button, and
 * what 2 carries its BIGPIC from the thumbnail. addData appends without notifying, so the list
 * refreshes only when notifyDataSetChanged is called.
 */
package com.fx.fish.adapter

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.fx.fish.R
import com.fx.fish.entity.LampViewTemplate
import com.squareup.picasso.Picasso

class LampViewTemplateListAdapter(private val context: Context, private val selected: LampViewTemplate) : BaseAdapter() {
    private var callback: Handler.Callback? = null
    private val inflater: LayoutInflater
    private val list: MutableList<LampViewTemplate>

    val picasso: Picasso by lazy {
        Picasso.with(context)
    }

    init {
        this.list = ArrayList()
        inflater = LayoutInflater.from(context)
    }

    fun addData(list: List<LampViewTemplate>) {
        this.list.addAll(list)
    }
    /**
     * The callback may stay unset, and clicks are then dropped because both listeners check for
     * null.
     */
    fun setOnCallBack(callBack: Handler.Callback){
        this.callback=callBack
    }
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): LampViewTemplate {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        var vh: ViewHolder? = null
        val template = getItem(position)
        if (v == null) {
            v = inflater.inflate(R.layout.lamp_view_template_list_item, parent, false)
            vh = ViewHolder()
            vh.applyView = v!!.findViewById(R.id.applyView) as TextView?
            vh.colorInfo = v.findViewById(R.id.colorInfo) as TextView?
            vh.thumb_pic = v.findViewById(R.id.thumb_pic) as ImageView?
            vh.title = v.findViewById(R.id.title) as TextView?
            vh.usableDesc = v.findViewById(R.id.usableDesc) as TextView?
            vh.isUsing = v.findViewById(R.id.isUsing) as TextView?
            v.tag = vh
        } else {
            // A reused view already holds a ViewHolder from its first inflate, so the tag cast
            // skips repeating the findViewById lookups.
            vh = v.tag as ViewHolder
        }
        picasso.load(template.THUMBNAIL).placeholder(R.drawable.piture).into(vh.thumb_pic)
        // For W=10, R=20, G=30, B=40 this gives "W:10,R:20,G:30,B:40"; a null field prints as
        // "null" under %s.
        vh.colorInfo!!.text = String.format("W:%s,R:%s,G:%s,B:%s", template.W, template.R, template.G, template.B)
        vh.usableDesc!!.text = template.DESCRIPTION
        // Listeners are set again on every bind so that a recycled row reports its current
        // template, not the one it was first built for.
        vh.applyView!!.setOnClickListener {
            if (callback != null) {
                val msg = Message()
                msg.obj = template
                msg.what = 1
                callback!!.handleMessage(msg)
            }
        }
        vh.thumb_pic!!.setOnClickListener {
            if (callback != null) {
                val msg = Message()
                msg.obj = template.BIGPIC
                msg.what = 2
                callback!!.handleMessage(msg)
            }
        }
        // == calls equals, so which row counts as in use depends on how LampViewTemplate defines
        // equality.
        if (template == selected) {
            vh.title!!.text = template.TITLE + "（正在使用中）"
        } else {
            vh.title!!.text = template.TITLE
        }

        return v
    }

    private inner class ViewHolder {

        internal var usableDesc: TextView? = null
        internal var colorInfo: TextView? = null
        internal var applyView: TextView? = null
        internal var isUsing: TextView? = null// 是否正在使用中

        internal var thumb_pic: ImageView? = null
        internal var title: TextView? = null
    }
}
