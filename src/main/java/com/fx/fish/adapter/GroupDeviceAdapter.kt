/*
 * Shows a group's devices plus one extra trailing cell that acts as an add button, and records
 * which devices the user has unticked. setData swaps in the list and starts a fresh position-keyed
 * map, so it has to run before rows are drawn. getView reads and writes that map through each
 * row's check box, and callers read it back with getUnCheckIds. Tapping a device image flips its
 * check box, which updates the map. Tapping the trailing cell runs the listener given to
 * setOnAddDevice.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.fx.fish.R
import com.fx.fish.entity.DeviceInfo
import com.squareup.picasso.Picasso

class GroupDeviceAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Created on first use and shared by all rows, so pending loads can be cancelled on recycled
     * views.
     */
    val picasso: Picasso by lazy {
        Picasso.with(context)
    }
    internal var inflate: LayoutInflater? = LayoutInflater.from(context)
    internal var data: List<DeviceInfo>? = null
    /**
     * Attached only to the trailing cell's image.
     */
    internal var onAddDevice: View.OnClickListener? = null

    //存储没有被选中的位置
    internal var uncheckedId:MutableMap<Int,Boolean>? = null

    fun setOnAddDevice(onAddDevice: View.OnClickListener) {
        this.onAddDevice = onAddDevice
    }

    fun getUnCheckIds():MutableMap<Int,Boolean>? {
        return uncheckedId
    }

    /**
     * A null list becomes empty, which leaves only the add cell. The map is replaced on every
     * call, so earlier choices are dropped and every device starts ticked.
     */
    fun setData(groups: List<DeviceInfo>?) {
        if (groups == null) {
            this.data = ArrayList()
        } else {
            this.data = groups
        }
        uncheckedId = LinkedHashMap()
    }

    /**
     * One more than the device count. With 3 devices this returns 4: positions 0 to 2 are devices
     * and position 3 is the add cell. With no data it returns 1.
     */
    override fun getCount(): Int {
        return if (data == null) {
            1
        } else data!!.size + 1
    }

    /**
     * Valid only for device positions; the trailing add position has no entry in data.
     */
    override fun getItem(position: Int): DeviceInfo {
        return data!!.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var v = convertView
        lateinit var vh : ViewHolder
        // A recycled view carries its holder in the tag, so the child lookups happen once per
        // inflated view.
        if (v == null) {
            v = inflate!!.inflate(R.layout.group_device_list_item, parent, false)
            vh = ViewHolder()
            vh.title1 = v!!.findViewById(R.id.title1)
            vh.title2 = v!!.findViewById(R.id.title2)
            vh.deviceImg = v!!.findViewById(R.id.deviceImg)
            vh.checkStatus = v!!.findViewById(R.id.checkStatus)
            v.tag = vh
        } else {
            vh = v.tag as ViewHolder
        }
        // The last position is the add cell, so its texts and check box are hidden and the image
        // becomes the plus drawable.
        if (position == count - 1) {
            vh.title1!!.visibility = View.GONE
            vh.title2!!.visibility = View.GONE
            vh.checkStatus!!.visibility = View.GONE
            // Cancelling first keeps a still-running load from an earlier device row from
            // overwriting the plus icon on this recycled view.
            picasso.cancelRequest(vh.deviceImg!!)
            vh.deviceImg!!.setImageResource(R.drawable.jia)
            vh.deviceImg!!.setOnClickListener(onAddDevice)
        } else {
            vh.title1!!.visibility = View.VISIBLE
            vh.title2!!.visibility = View.VISIBLE
            vh.checkStatus!!.visibility = View.VISIBLE
            vh.deviceImg!!.setOnClickListener(null)
            val deviceInfo = getItem(position)
            // Only http or https URLs are loaded. Any other value cancels a pending load and shows
            // the placeholder drawable.
            if (URLUtil.isNetworkUrl(deviceInfo.imageUrl)) {
                picasso.load(deviceInfo.imageUrl).into(vh.deviceImg)
            } else {
                picasso.cancelRequest(vh.deviceImg!!)
                vh.deviceImg!!.setImageResource(R.drawable.piture)
            }
            vh.title1!!.text = deviceInfo.name
            vh.title2!!.text = deviceInfo.code
            // The old listener is removed first, so a recycled view's check shows this position's
            // record without changing the record of the position it showed before.
            vh.checkStatus!!.setOnCheckedChangeListener(null)
            // A device counts as ticked unless the map holds true for its position.
            vh.checkStatus!!.isChecked = uncheckedId!![position] != true
            // Toggling the box fires the listener below, so an image tap updates the map the same
            // way a direct tap does.
            vh.deviceImg!!.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    vh.checkStatus!!.isChecked = !vh.checkStatus!!.isChecked
                }
            })
            // Unticking stores true under this position and ticking removes it, so the map holds
            // only unticked positions. The position is captured on each bind, so a recycled view
            // updates the position it currently shows.
            vh.checkStatus!!.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                   if(!isChecked){
                       uncheckedId!![position] = true
                   }else{
                      uncheckedId!!.remove(position)
                   }
                }
            })
        }
        return v
    }

    private inner class ViewHolder {
        internal var title1: TextView? = null
        internal var title2: TextView? = null
        internal var deviceImg: ImageView? = null
        internal var checkStatus: CheckBox? = null
    }
}
