/*
 * Shows the devices of one device group and lets the user rename the group, add devices to it and
 * remove devices from it. The group comes from the fragment arguments, and its userEquipmentId is
 * the group id sent with every request. onViewCreated sets up the host activity's toolbar, wires
 * the rename dialog and the add-device button, then calls getData to fill the adapter. Both
 * confirming a removal and renaming set RESULT_OK on the host activity. Returning from the
 * add-device screen with RESULT_OK reloads the list.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.GroupDeviceAdapter
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DialogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.group_devices_layout.*

class GroupDevicesFragment : BaseFragment() {

    // Built on first access and bound to the list in onViewCreated. The keys of its uncheckedId
    // map are used as item positions.
    private val mAdapter: GroupDeviceAdapter by lazy { GroupDeviceAdapter(activity) }
    // Read on first use; the cast throws if the "deviceInfo" argument is missing or of another
    // type. Every API call unwraps userEquipmentId with !!, so a null id throws there. A rename
    // changes the name on this same object, which is later put in the add-device bundle.
    private val deviceInfo: DeviceInfo by lazy { arguments.getSerializable("deviceInfo") as DeviceInfo }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.group_devices_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar views are looked up in the host activity's window, not in this fragment's
        // layout.
        val decorView = activity.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "设备组管理"
        decorView.findViewById<TextView>(R.id.navRightText).text = "确认"
        decorView.findViewById<TextView>(R.id.navRightText).setTextColor(Color.parseColor("#393C39"))
        decorView.findViewById<TextView>(R.id.navRightText).textSize = 15F
        decorView.findViewById<ImageView>(R.id.navLeftIcon).setImageResource(R.drawable.icon_back_normal)
        // Removes the unchecked devices from the group; closes directly when none are unchecked
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            // Only the keys are read, as adapter positions; the map values are ignored.
            val maps = mAdapter.uncheckedId
            if (maps != null) {
                var idStr = ""
                for ((key, _) in maps) {
                    val device = mAdapter.getItem(key)
                    // Builds a comma-separated id list: items with ids 7 and 9 give "7,9,", and
                    // the trailing comma is trimmed to "7,9" below.
                    idStr = "$idStr${device.userEquipmentId},"
                }
                // Every map entry appends at least a comma, so this branch runs exactly when the
                // map has at least one entry.
                if (idStr.isNotEmpty()) {
                    idStr = idStr.substring(0, idStr.length - 1)
                    showLoading()
                    // singleOrError fails if the stream emits no item or more than one. The result
                    // is handled on the main thread, and the spinner is hidden after success or
                    // error unless the activity is finishing.
                    AppApi.RemoveEquipmentFromGroup(deviceInfo.userEquipmentId!!, idStr)
                            .singleOrError()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doAfterTerminate { if (activity?.isFinishing == false) hideLoading() }
                            .subscribe { result, error ->
                                if (activity?.isFinishing == false) {
                                    // On failure the screen stays open, so the user can confirm
                                    // again.
                                    if (error != null) Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                                    else {
                                        Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                                        if (result.success()) {
                                            // The screen closes only when the server reports
                                            // success; otherwise only its message is shown.
                                            activity.setResult(Activity.RESULT_OK)
                                            activity.finish()
                                        }
                                    }
                                }
                            }
                } else activity.finish()
            }
        }

        modifyGroup.setOnClickListener {
            DialogUtils.showInputDialog(activity, "修改分组名称", "组名称", object : DialogUtils.onClickDialogButton {
                override fun onClick(v: View): Boolean {
                    // Assumes the view passed to onClick is the dialog's EditText; any other view
                    // throws ClassCastException.
                    val name = (v as EditText).text.toString()
                    // Returns false for an empty name and true once the request is sent, so true
                    // does not mean the rename succeeded.
                    return if (TextUtils.isEmpty(name)) {
                        ToastUtil.show("组名不能为空")
                        false
                    } else {
                        showLoading()
                        AppApi.modifyEquipmentGroup(deviceInfo.userEquipmentId!!, name).singleOrError()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doAfterTerminate { if (activity?.isFinishing == false) hideLoading() }
                                .subscribe { result, error ->
                                    if (activity?.isFinishing == false) {
                                        if (error != null) Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                                        else {
                                            if (result.success()) {
                                                // RESULT_OK is set without finishing, so the caller
                                                // learns of the rename only when the user leaves.
                                                // The local name and header change only after the
                                                // server reports success.
                                                activity.setResult(Activity.RESULT_OK)
                                                deviceInfo.name = name
                                                groupName.text = deviceInfo.name
                                            }
                                            Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                        return true
                    }
                }
            })
        }

        // Shows the name from the arguments at once, before any network load.
        groupName.text = deviceInfo.name
        groupDeviceList.adapter = mAdapter
        // Opens the device list in editable mode for this group; request code 1 is matched in
        // onActivityResult.
        mAdapter.setOnAddDevice(View.OnClickListener {
            val bundle = Bundle()
            bundle.putInt("editable", 1)
            bundle.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, deviceInfo)

            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, DevicesListFragment::class.java.getName())
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            startActivityForResult(intent, 1)
        })

        getData()
    }

    // Called when the view is created and again after devices are added. The adapter data is
    // replaced only on success with non-null data and dataInfo; any other outcome leaves the list
    // as it was.
    fun getData() {
        showLoading()
        AppApi.getGroupEquipment(deviceInfo.userEquipmentId!!).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { if (activity?.isFinishing == false) hideLoading() }
                .subscribe { result, error ->
                    if (error != null) {
                        // A load failure is shown and leaves the list as it was.
                        error.printStackTrace()
                        if (activity?.isFinishing == false) Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                    } else {
                        if (activity?.isFinishing == false) {
                            // A request that comes back but is not successful shows the server
                            // message instead of changing the list.
                            if (result.success()) {
                                result.data?.let {
                                    it.dataInfo?.let { data ->
                                        mAdapter.setData(data)
                                        mAdapter.notifyDataSetChanged()
                                    }
                                }
                            } else ToastUtil.show(result.message)
                        }
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only for request 1 with RESULT_OK, so a cancelled add-device screen leaves the
        // list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getData()
        }
    }
}
