/*
 * Shows the devices of one device group in a grid and, in edit mode, lets the user pick devices to
 * add to that group. The arguments carry the group as a serialized DeviceInfo and an "editable"
 * flag. onViewCreated reads the flag, sets up the host activity's navigation bar, attaches the
 * adapter and calls getData. getData loads either the devices that can be added or the group's
 * current devices. In edit mode the right-hand nav text becomes a confirm button: it joins the
 * checked devices' ids and posts them to AddEquipmentToGroup, then finishes the activity with
 * RESULT_OK on success.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.adapter.DeviceListAdapter
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class DevicesListFragment : BaseFragment() {

    /**
     * 1 means edit (add) mode and any other value means view mode. It is set from the arguments in
     * onViewCreated, and that must happen before mAdapter is first touched, because the lazy
     * adapter reads it only once.
     */
    internal var editable = 0

    internal var headerTitle = ""

    /**
     * The adapter is built on first access, which comes after editable has been read. Its second
     * argument freezes whether edit mode was on at that moment.
     */
    private val mAdapter by lazy {
        DeviceListAdapter(activity!!, editable == 1)
    }

    /**
     * Requires the arguments to hold a DeviceInfo under DEVICE_DATA_KEY; a missing bundle or a
     * value of another type throws on first access. Its userEquipmentId identifies the group in
     * every request here.
     */
    internal val deviceInfo by lazy {
        arguments!!.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY) as DeviceInfo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.group_devices_list_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Defaults to 0, view mode, when the key is absent.
        editable = arguments!!.getInt("editable",0)
        // The nav views belong to the host activity's layout, not this fragment's, so they are
        // looked up through the window's decor view.
        val decorView = activity!!.window.decorView

        // View mode hides the tips header and uses the group's name as the title, so name must be
        // non-null there.
        if (editable != 1) {
            this.view!!.findViewById<TextView>(R.id.tipsTitle).visibility = View.GONE
            headerTitle = deviceInfo.name!!
        } else {
            headerTitle = "添加设备"
            decorView.findViewById<TextView>(R.id.navRightText).text = "确认"
            decorView.findViewById<TextView>(R.id.navRightText).setTextColor(Color.parseColor("#393C39"))
            decorView.findViewById<TextView>(R.id.navRightText).textSize = 15f
            decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
                // The keys of the checked map are used as adapter positions and the values are
                // ignored. A null map makes the click do nothing.
                val maps = mAdapter.checkedId
                if (maps != null) {
                    // Example: checked items with ids 12 and 34 build "12,34,", and the trailing
                    // comma is then cut to give "12,34".
                    var idStr = ""
                    for ((key, _) in maps) {
                        val dev = mAdapter.getItem(key)
                        idStr += dev.userEquipmentId + ","
                    }
                    if (idStr.isNotEmpty()) {
                        idStr = idStr.substring(0, idStr.length - 1)
                    }
                    showLoading()
                    AppApi.AddEquipmentToGroup(deviceInfo.userEquipmentId!!, idStr).singleOrError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doAfterTerminate {
                            // The loading indicator is hidden after both success and error, but
                            // only while the activity is still alive.
                            if (activity != null && !activity!!.isFinishing) hideLoading()
                        }
                        .subscribe(object : BiConsumer<BaseResult<DataInfo<Map<*, *>>>, Throwable> {
                            override fun accept(result: BaseResult<DataInfo<Map<*, *>>>?, error: Throwable?) {
                                if (activity != null && !activity!!.isFinishing) {
                                    if (error != null) {
                                        Toast.makeText(activity!!, error.message, Toast.LENGTH_SHORT)
                                            .show()
                                    } else {
                                        Toast.makeText(
                                            activity!!,
                                            result!!.message,
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                        // The server message is shown in either case. Only a
                                        // successful result reports RESULT_OK to the launching
                                        // activity and closes it.
                                        if (result.success()) {
                                            activity!!.setResult(Activity.RESULT_OK)
                                            activity!!.finish()
                                        }
                                    }
                                }
                            }
                        })
                }
            }
        }

        decorView.findViewById<TextView>(R.id.navTitle).text = headerTitle
        decorView.findViewById<ImageView>(R.id.navLeftIcon).setImageResource(R.drawable.icon_back_normal)
        // In view mode this is the first access to mAdapter, so the lazy adapter is built here
        // with the editable value just read.
        this.view!!.findViewById<GridView>(R.id.groupDeviceList).adapter = mAdapter
        this.view!!.findViewById<GridView>(R.id.groupDeviceList).setEmptyView(this.view!!.findViewById<TextView>(R.id.empty_tv))
        getData()
    }

    fun getData() {
        showLoading()
        // Edit mode fetches the devices that can still be added to the group, and view mode
        // fetches the group's current devices. Both calls deliver the same result type, so one
        // subscriber handles either.
        val api = if (editable == 1) {
            AppApi.PreAddEquipmentToGroup(deviceInfo.userEquipmentId!!)
        } else {
            AppApi.getGroupEquipment(deviceInfo.userEquipmentId!!)
        }
        api.singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BiConsumer<BaseResult<DataInfo<DeviceInfo>>, Throwable> {
                override fun accept(result: BaseResult<DataInfo<DeviceInfo>>?, error: Throwable?) {
                    // Errors are toasted even if the activity is gone, while results are applied
                    // only while it is alive. A success with null data leaves the grid unchanged.
                    when {
                        error != null -> {
                            error.printStackTrace()
                            ToastUtil.show(error.message)
                        }
                        activity != null && !activity!!.isFinishing -> {
                            if (result!!.success()) {
                                result.data?.dataInfo?.let {
                                    mAdapter.setData(it)
                                    mAdapter.notifyDataSetChanged()
                                }
                            } else {
                                ToastUtil.show(result.message)
                            }
                        }
                    }
                    // Runs on every outcome, including when the activity is finishing.
                    hideLoading()
                }
            })
    }

}
