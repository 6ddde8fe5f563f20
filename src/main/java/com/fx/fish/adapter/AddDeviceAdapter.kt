/*
 * Feeds an expandable list of groups, each with its own list of child entries, and draws both as
 * AppPreference rows. groupData fixes the order of the groups and data maps each group to its
 * children. addRow appends to both and refreshes the list, which keeps them in step. Group and
 * child views are built new on every call rather than reused from convertView. Icons load through
 * one Picasso instance that is created on first use.
 */
package com.fx.fish.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo
import com.fx.fish.entity.SimpleItem
import com.fx.fish.widget.AppPreference
import com.squareup.picasso.Picasso

class AddDeviceAdapter(val context: Context) : BaseExpandableListAdapter() {

    /**
     * Holds the groups in position order; each entry needs a key in data, or getChildrenCount and
     * getChild throw on the !!.
     */
    var groupData: MutableList<SimpleItem> = arrayListOf()
    var data: MutableMap<SimpleItem, List<SimpleItem>> = linkedMapOf()
    private val picasso: Picasso by lazy { Picasso.with(context) }

    /**
     * Adding a group equal to one already present appends it again but replaces its map entry, so
     * both positions then show the newest child list.
     */
    fun addRow(group: SimpleItem, child: List<SimpleItem>) {
        groupData.add(group)
        data.put(group, child)
        notifyDataSetChanged()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val groupView = AppPreference(context)
        with(groupView) {
            layoutParams = AbsListView.LayoutParams(ScreenInfo.instance.screenWidth, DensityUtil.dip2px(44F))
        }
        val group = getGroup(groupPosition)
        groupView.iconView.layoutParams.width = DensityUtil.dip2px(20F)
        groupView.iconView.layoutParams.height = DensityUtil.dip2px(20F)
        groupView.iconView.scaleType = ImageView.ScaleType.FIT_XY
        groupView.titleView.text = group.title
        // The same more icon shows both states by turning -90 degrees when the group is open and
        // 90 degrees when it is closed.
        groupView.moreIconView.rotation = if (isExpanded) -90f else 90f
        groupView.setBackgroundColor(Color.WHITE)

        // Without an icon URL the transparent drawable is loaded, so the icon area stays blank.
        if (!TextUtils.isEmpty(group.iconUrl)) {
            picasso.load(group.iconUrl)
                    .into(groupView.iconView)
        } else {
            picasso.load(com.fx.fish.R.drawable.transparent)
                    .into(groupView.iconView)
        }
        return groupView
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Finds the group's list through the map, so an index past that list's end throws.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): SimpleItem {
        return data[getGroup(groupPosition)]!![childPosition]
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return data[groupData[groupPosition]]!!.size
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val childView = getChildView()
        val childItem = getChild(groupPosition, childPosition)
        childView.titleView.text = (childItem.title)

        // A remote icon shows the launcher icon while it loads; with no URL the launcher icon
        // itself is used.
        if (!TextUtils.isEmpty(childItem.iconUrl)) {
            picasso.load(childItem.iconUrl)
                    .placeholder(com.fx.fish.R.mipmap.ic_launcher)
                    .into(childView.iconView)
        } else {
            picasso.load(com.fx.fish.R.mipmap.ic_launcher)
                    .into(childView.iconView)
        }
        return childView
    }

    /**
     * Child rows hide the more icon, use their own background and are indented 34dp from the left.
     */
    private fun getChildView(): AppPreference {
        return AppPreference(context).apply {
            layoutParams = AbsListView.LayoutParams(ScreenInfo.instance.screenWidth, DensityUtil.dip2px(44F))
            moreIconView.visibility = View.GONE
            setBackgroundResource(com.fx.fish.R.drawable.custom_child_item_bg)
            iconView.layoutParams.width = DensityUtil.dip2px(20F)
            iconView.layoutParams.height = DensityUtil.dip2px(20F)
            iconView.scaleType = ImageView.ScaleType.FIT_XY
            iconView.setBackgroundResource(com.fx.fish.R.color.transparent)
            iconView.setImageResource(com.fx.fish.R.mipmap.ic_launcher)
            setPadding(DensityUtil.dip2px(34F), 0, 0, 0)
        }
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getGroup(groupPosition: Int): SimpleItem {
        return groupData[groupPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getGroupCount(): Int {
        return groupData.size
    }
}
