/*
 * Lists device groups by name, each with a delete button that asks for confirmation first. On
 * confirmation it shows the fragment's loading state and sends a delete for the group's
 * userEquipmentId. The single reply is handled on the main thread: loading is hidden, the error or
 * server message is toasted, and on success the fragment reloads. When the fragment reference is
 * null, the request still runs, but with no loading state or reload.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.example.shop.network.BaseResult
import com.fx.fish.R
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.fragment.DeviceGroupFragment
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.DialogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class GroupListAdapter(context: Context) : BaseAdapter() {
    internal var groups: List<DeviceInfo>? = null
    internal var context: Context
    /**
     * Set from outside; receives the loading and reload calls around a delete.
     */
    internal var  devicegroupFragment: DeviceGroupFragment? = null
   internal var inflater: LayoutInflater
    init{
        this.context = context
        this.inflater = LayoutInflater.from(this.context)
    }

    /**
     * Null is stored as an empty list; a list that was never set also yields 0 rows in getCount.
     */
    fun setData(groups: List<DeviceInfo>?) {
        if (groups == null) {
            this.groups = ArrayList()
        } else {
            this.groups = groups
        }
    }
    override fun getCount(): Int {
        return if (groups == null)0 else groups!!.size
    }

    override fun getItem(position: Int): DeviceInfo {
        return groups!!.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
     override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
         var v = convertView
         lateinit var vh: ViewHolder
        if (v == null) {
            v = inflater.inflate(R.layout.device_group_list_item, parent, false)
            vh  = ViewHolder()
            vh.groupName =  v!!.findViewById(hlw.zhiyuyun.com.R.id.groupName)
            vh.deleteGroup = v!!.findViewById(R.id.deleteGroup)
            v.tag = vh
        } else {
            vh = v.tag as ViewHolder
        }
         val group = getItem(position)
         vh.groupName!!.text = group.name
         // A new listener is set on every bind and captures this row's group, so a recycled button
         // deletes the group it currently shows.
         vh.deleteGroup!!.setOnClickListener(object :View.OnClickListener{
             override fun onClick(deleteButton: View?) {
                 // The prompt is the fixed message followed by the group name.
                 DialogUtils.showDialog(context, "确定删除" + group.name, object : DialogUtils.onClickDialogButton{
                     override fun onClick(view: View): Boolean {
                         if(devicegroupFragment != null){
                             devicegroupFragment!!.showLoading()
                         }
                         // userEquipmentId must be non-null here, or the confirm click throws.
                         // singleOrError reduces the stream to one result and fails if it emits
                         // none or more than one item.
                         AppApi.delEquipmentGroup(group.userEquipmentId!!)
                             .singleOrError()
                             .observeOn(AndroidSchedulers.mainThread())
                             .subscribe(object : BiConsumer<BaseResult<DataInfo<Map<*, *>>>, Throwable> {
                                 // Exactly one of result or throwable is non-null. Loading is
                                 // hidden in both cases before the outcome is shown.
                                 override fun accept(result: BaseResult<DataInfo<Map<*, *>>>?, throwable: Throwable?) {

                                     if(devicegroupFragment != null){
                                         devicegroupFragment!!.hideLoading()
                                     }
                                     // Request or stream failures show the exception's message.
                                     if (throwable != null) {
                                         Toast.makeText(
                                             context,
                                             throwable.message,
                                             Toast.LENGTH_SHORT
                                         )
                                             .show()
                                     } else {
                                         // The list is reloaded only on success, but the server
                                         // message is toasted either way, so a refused delete
                                         // still shows its reason.
                                         if (result!!.success()) {
                                             if(devicegroupFragment != null){
                                                 devicegroupFragment!!.getData()
                                             }
                                         }
                                         Toast.makeText(
                                             context,
                                             result.message,
                                             Toast.LENGTH_SHORT
                                         )
                                             .show()
                                     }
                                 }
                             })

                         return true
                     }
                 })
             }
         })
        return v
    }

    private class ViewHolder {
        internal var groupName: TextView? = null
        internal var deleteGroup: ImageView? = null
    }
}
