/*
 * Backs a ListView of DeviceInfo rows in one of two fixed modes chosen by editable. In edit mode
 * each row shows a checkbox, and the positions of checked rows are collected in checkedId, which
 * callers read through getCheckIds. In view mode the checkbox is hidden and tapping the image
 * opens a device screen through toConfig, which picks a fragment by equipmentTypeId. setData must
 * be called before rows are drawn in edit mode, because it creates the checkedId map that getView
 * writes to. Each call to setData also clears the selection.
 */
package com.fx.fish.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.fx.baselibrary.BaseConstant
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.fragment.DeviceHomeFragment
import com.fx.fish.fragment.DevicesListFragment
import com.fx.fish.fragment.HeaterFragment
import com.fx.fish.fragment.LampFragment
import com.fx.fish.fragment.PumpFragment
import com.squareup.picasso.Picasso
import java.util.LinkedHashMap

class DeviceListAdapter(private val context: Context, private val editable: Boolean) : BaseAdapter() {

    /**
     * Stays null until setData runs; getCount returns 0 while it is null, so no row is drawn.
     */
    internal var data: List<DeviceInfo>? = null

    /**
     * Keys are row positions; a checked row maps to true and an unchecked row has no entry. For
     * example, checking rows 3 and 1 gives {3=true, 1=true}, in check order.
     */
    internal var checkedId: MutableMap<Int, Boolean>? = null

    fun setData(groups: List<DeviceInfo>?) {
        // A null list becomes empty, and the map is replaced because its position keys would not
        // match the new list.
        data = groups ?: ArrayList()
        checkedId = LinkedHashMap()
    }

    /**
     * Returns the live map, so later checkbox changes show up in what the caller holds.
     */
    fun getCheckIds(): Map<Int, Boolean>? {
        return checkedId
    }

    internal var inflate: LayoutInflater? = LayoutInflater.from(this.context)

    override fun getCount(): Int {
        return if (data != null) data!!.size else 0
    }

    override fun getItem(position: Int): DeviceInfo {
        // Only safe after setData; getView calls it only for positions below getCount.
        return data!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    internal inner class ViewHolder {
        internal var title1: TextView? = null
        internal var title2: TextView? = null
        internal var deviceImg: ImageView? = null
        internal var checkStatus: CheckBox? = null
    }

    val picasso: Picasso by lazy { Picasso.with(context) }

    /**
     * Reuses convertView and the ViewHolder stored in its tag, so every listener and value below
     * must be set again for this position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val vh: ViewHolder
        val view: View
        if (null == convertView) {
            view = inflate!!.inflate(R.layout.group_device_list_item, parent, false)
            vh = ViewHolder()

            vh.title1 = view.findViewById<TextView>(R.id.title1)
            vh.title2 = view.findViewById<TextView>(R.id.title2)
            vh.deviceImg = view.findViewById<ImageView>(R.id.deviceImg)
            vh.checkStatus = view.findViewById<CheckBox>(R.id.checkStatus)
            view.tag = vh
        } else {
            view = convertView
            vh = convertView.tag as ViewHolder
        }

        if (editable) {
            vh.checkStatus!!.visibility = View.VISIBLE
            // The listener is set before isChecked is restored. Restoring the state then fires
            // this position's listener, which writes the same state back. In the other order, a
            // reused view's old listener would add or remove the previous row's position.
            vh.checkStatus!!.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    checkedId!![position] = true
                } else {
                    checkedId!!.remove(position)
                }
            }
            // With checkedId {2=true}, row 2 shows checked and every other row unchecked.
            vh.checkStatus!!.isChecked = checkedId!![position] == true
            // Tapping the image toggles the checkbox, which runs the listener above and updates
            // checkedId.
            vh.deviceImg!!.setOnClickListener { vh.checkStatus!!.isChecked = !vh.checkStatus!!.isChecked }
        } else {
            vh.checkStatus!!.visibility = View.GONE

            // In view mode a tap on the image opens the device's screen, and nothing is tracked in
            // checkedId.
            vh.deviceImg!!.setOnClickListener { toConfig(getItem(position)) }
        }

        val device = getItem(position)
        if (URLUtil.isNetworkUrl(device.imageUrl)) {
            picasso.load(device.imageUrl)
                    .into(vh.deviceImg)
        } else {
            // Rows without a network URL get the placeholder, which also replaces any image left
            // on a reused view or still loading for it.
            picasso.cancelRequest(vh.deviceImg!!)
            vh.deviceImg!!.setImageResource(R.drawable.piture)
        }

        // title1 shows the device name and title2 its code, unformatted.
        vh.title1!!.text = device.name
        vh.title2!!.text = device.code

        return view
    }

    /**
     * Needs an Activity context, since the cast fails for any other Context. Type "0" opens
     * DevicesListFragment, "1" HeaterFragment, "2" PumpFragment and "3" LampFragment; any other
     * value does nothing.
     */
    private fun toConfig(item: DeviceInfo) {
        val activity = context as Activity
        val bundle = Bundle()
        bundle.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, item)
        when (item.equipmentTypeId) {
            "0" -> {
                val intent = Intent(activity, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, DevicesListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                activity.startActivity(intent)
            }

            "1" -> {
                val intent = Intent(activity, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, HeaterFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                activity.startActivity(intent)
            }
            "2" -> {
                val intent = Intent(activity, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, PumpFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                activity.startActivity(intent)
            }
            "3" -> {
                val intent = Intent(activity, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, LampFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                activity.startActivity(intent)
            }

        }
    }
}
