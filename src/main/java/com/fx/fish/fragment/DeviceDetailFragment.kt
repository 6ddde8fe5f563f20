/*
 * Shows one of the user's devices, loaded by id from the fragment arguments, and lets the user
 * rename it, delete it, switch it on or off, or open its Wi-Fi setup. onViewCreated checks the ids
 * and wires the delete and rename buttons, setSwitchListener wires the switch and the Wi-Fi
 * button, and onResume calls loadData, which fetches the details and hands them to bindData.
 * bindData stores the first returned record in deviceDetail, which rename and the Wi-Fi button
 * read, so both do nothing until a load has succeeded. switchDeviceStatus detaches the switch
 * listener while its request runs, so changing the switch from code sends no second request. The
 * host activity learns the outcome through setResult: RESULT_OK after a deletion,
 * DEVICE_STATUS_CHANGE_RESULT_CODE with the new state after a toggle.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.shop.network.BaseResult
import com.example.shop.utils.LogUtil
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ToastUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceDetail
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers

class DeviceDetailFragment : BaseFragment() {

    /**
     * Read from the arguments on first access; onViewCreated finishes the activity when this is
     * null or empty, and the !! uses below rely on that check.
     */
    internal val deviceId: String? by lazy { arguments?.getString(DEVICE_ID_KEY) }
    /**
     * getInt returns 0 when the key is absent, so this is null only when there are no arguments,
     * and 0 matches none of the type constants used in bindData.
     */
    private val deviceType: Int? by lazy { arguments?.getInt(DEVICE_TYPE_KEY) }
    /**
     * Only sets the switch's starting position; after that the switch itself holds the live state.
     */
    private val devicesStatus: Boolean by lazy { arguments?.getBoolean(DEVICE_STATUS_KEY) ?: true }//这个字段是设备的开关状态
    /**
     * Identifies the device in the on/off request, while deviceId is used for loading, renaming
     * and deleting.
     */
    private val userEquipmentId: String? by lazy { arguments?.getString(USER_DEVICE_ID_KEY) }
    /**
     * Compared with deviceType in bindData to choose which detail fields are listed.
     */
    private val HEATER_TYPE = 1
    private val PUMP_TYPE = 2
    private val LAMP_TYPE = 3
    /**
     * Holds the first record of the last successful load and stays null until one arrives.
     */
    var deviceDetail: DeviceDetail? = null

    companion object {
        val DEVICE_ID_KEY = "device_id_key"
        val USER_DEVICE_ID_KEY = "user_device_id_key"
        val DEVICE_TYPE_KEY = "device_type_key"
        /**
         * Also the extra name in the result intent that carries the new on/off state.
         */
        val DEVICE_STATUS_KEY = "device_status_key" //设备开关状态
        /**
         * Passed to setResult only after the server accepts a status change.
         */
        val DEVICE_STATUS_CHANGE_RESULT_CODE = 120//设备开关状态改变
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.device_detail_layout, container, false)

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every request below needs these ids, so without them the screen closes instead of
        // showing empty.
        if (deviceId.isNullOrEmpty() || userEquipmentId == null) {
            activity.finish()
            return
        }
        // Set before the listener is attached, so the starting state sends no status request.
        this.view.findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked = devicesStatus
        setSwitchListener()
        this.view.findViewById<TextView>(R.id.deleteDeviceBtn).setOnClickListener {
            // The delete request is only sent after the user confirms in the alert.
            Utils.showAlert(context, "确认删除", {
                AppApi.DelUserEquipment(deviceId!!).singleOrError().observeOn(AndroidSchedulers.mainThread())
                        .subscribe { result, error ->
                            if (error != null) {
                                error.printStackTrace()
                            } else {
                                // The response can arrive after the activity has started closing,
                                // and this check skips the toast and finish in that case.
                                if (activity?.isFinishing == false) {
                                    ToastUtil.show(result.message)
                                    if (result.success()) {//删除设备成功之后，退出当前页面
                                        // RESULT_OK tells the caller that the device was removed.
                                        activity?.setResult(Activity.RESULT_OK)
                                        activity?.finish()
                                    }
                                }
                            }
                        }

            })
        }
        this.view.findViewById<TextView>(R.id.resetDeviceName).setOnClickListener {
            // The dialog is pre-filled with the current name, so rename is only offered once
            // details have loaded.
            if (deviceDetail != null) {
                val dialog = SimpleDialog(context, Gravity.CENTER)
                val editView = View.inflate(context, R.layout.name_edit_dialog, null)
                // Converts 240 dp to pixels so the dialog has a usable minimum width.
                editView.minimumWidth = DensityUtil.dip2px(240f)
                val editText = editView.findViewById<EditText>(R.id.nameEdit)
                editText.setText(deviceDetail!!.name)
                editView.findViewById<View>(R.id.cancel).setOnClickListener {
                    dialog.dismiss()
                }
                editView.findViewById<View>(R.id.confirm).setOnClickListener {
                    val editName = editText.text.toString()
                    // An empty name is rejected with a toast and the dialog stays open.
                    if (TextUtils.isEmpty(editName)) {
                        ToastUtil.show("设备名不能为空")
                    } else {
                        compositeDisposable.add(AppApi.updateUserEquipment(deviceId!!, editName).singleOrError()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe {
                                    // The dialog closes and the loading indicator appears as soon
                                    // as the request is subscribed.
                                    dialog.dismiss()
                                    showLoading(false)
                                }.subscribe { result: BaseResult<Any>?, error: Throwable? ->
                                    hideLoading()
                                    if (error != null) {
                                        error.printStackTrace()
                                        ToastUtil.show("修改失败")
                                    } else {
                                        ToastUtil.show(result!!.message)
                                        if (result.success()) {
                                            // Only the label changes here; deviceDetail keeps the
                                            // old name until the next loadData, so reopening the
                                            // dialog first shows the old name.
                                            this.view.findViewById<TextView>(R.id.deviceNameView).text = "设备名称:$editName"
                                        }
                                    }
                        })
                    }
                }
                dialog.setContentView(editView)
                dialog.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume refreshes the details after returning from another screen, such
        // as Wi-Fi setup.
        loadData()
    }

    private fun loadData() {
        AppApi.getUserEquipmentInfo(deviceId!!).singleOrError().observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoading(false)
                }.subscribe { result: BaseResult<DataInfo<DeviceDetail>>?, error: Throwable? ->
                    hideLoading()
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        // Responses that are null or arrive while the activity is finishing are
                        // ignored.
                        if (activity?.isFinishing == false && result != null) {
                            if (result.success() && result.data != null) {
                                // Only a successful response with data is bound; otherwise the
                                // details already on screen stay.
                                bindData(result.data!!.dataInfo)
                            }
                            LogUtil.d(javaClass.simpleName, result.toString())
                        }
                    }
                }
    }

    internal fun setSwitchListener() {
        view.findViewById<SwitchCompat>(R.id.deviceSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                // The positive button sends the off request; the negative button cancels the
                // dialog, which runs the cancel listener below, as does dismissing it by back or
                // outside touch.
                AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("关闭设置后设备将不再按照设置的程序进行工作")
                        .setPositiveButton("确定") { dialog, which ->
                            //notify server
                            switchDeviceStatus(false)
                        }
                        .setNegativeButton("取消") { dialog, which -> dialog.cancel() }
                        .setOnCancelListener {
                            // Putting the switch back on would fire this listener and send an on
                            // request, so the listener is removed first and attached again
                            // afterwards.
                            view.findViewById<SwitchCompat>(R.id.deviceSwitch).setOnCheckedChangeListener(null)
                            view.findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked = true
                            setSwitchListener()
                        }
                        .show()
            } else {
                switchDeviceStatus(true)
            }
        }

        // This needs deviceDetail, so the button does nothing until the details have loaded.
        view.findViewById<TextView>(R.id.deviceSwitchWifi).setOnClickListener {
            if (deviceDetail == null) return@setOnClickListener
            // Passes the user-device id and the equipment id from the loaded details, plus the
            // RESET flag, to WifiConnectionFragment opened inside AppFragmentActivity.
            val deviceInfo = DeviceInfo()
            val bundle = Bundle()
            deviceInfo.userEquipmentId = deviceId
            deviceInfo.id = deviceDetail!!.equipmenTid
            bundle.putSerializable(DeviceConnectionFragment.INFO, deviceInfo)
            bundle.putBoolean(DeviceConnectionFragment.RESET, true)
            val requestCode = BaseFragment.DEFAULT_REQUEST_CODE
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, WifiConnectionFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            // A request code of -1 opens the screen without waiting for a result.
            if (requestCode != -1) {
                startActivityForResult(intent, requestCode)
            } else {
                startActivity(intent)
            }
        }
    }

    /**
     * switch the deviceStatus
     */
    internal fun switchDeviceStatus(on: Boolean) {
        // With the listener removed, reverting the switch after a failure sends no further
        // request.
        view.findViewById<SwitchCompat>(R.id.deviceSwitch).setOnCheckedChangeListener(null)
        // The server receives "1" for on and "0" for off.
        AppApi.updateEquipmentConfig(userEquipmentId!!, if(on) "1" else "0", equitpmenttypeid = deviceType!!)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate {
                    // doAfterTerminate runs after the subscribe callback, so any revert there
                    // happens while the listener is still detached.
                    if (activity?.isFinishing == false) setSwitchListener()
                }
                .subscribe { result: BaseResult<Any>?, error: Throwable? ->
                    hideLoading()
                    if (error != null) {
                        error.printStackTrace()
                        if (activity?.isFinishing == false) {
                            // Flips the switch back; for example, a failed off request leaves it
                            // showing on again.
                            view.findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked = !view.findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked
                        }
                    } else {
                        if (activity?.isFinishing == false) {
                            ToastUtil.show(result!!.message)
                            // On success the caller gets the new state; on failure the switch is
                            // flipped back as on an error.
                            if (result.success()) {
                                val intent = Intent()
                                intent.putExtra(DEVICE_STATUS_KEY, on)
                                activity?.setResult(DEVICE_STATUS_CHANGE_RESULT_CODE, intent)
                            } else
                                view.findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked = !view.findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked
                        }
                    }
                }
    }

    /**
     * Only the first record is used; a null or empty list leaves the screen unchanged.
     */
    private fun bindData(dataInfoList: List<DeviceDetail>?) {
        if (dataInfoList?.isEmpty() == false) {
            deviceDetail = dataInfoList[0]
            view.findViewById<TextView>(R.id.deviceNameView).text = "设备名称：${deviceDetail!!.name}"
            // Also sets the host activity's navigation title to the device name.
            activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = deviceDetail!!.name
            var detailInfoBuilder = StringBuilder()
            // Heaters list the cover and yesterday's work time, pumps and lamps list total
            // consumption instead, and any other type leaves the detail text empty.
            if (deviceType == HEATER_TYPE) {
                detailInfoBuilder.append("型号：${deviceDetail!!.code}\n")
                        .append("功率：${deviceDetail!!.power}\n")
                        .append("外观尺寸：${deviceDetail!!.size}\n")
                        .append("防烫保护套：${deviceDetail!!.isSmartCover}\n")
                        .append("接口尺寸：${deviceDetail!!.portSize}\n")
                        .append("运行起始时间：${deviceDetail!!.runStartTime}\n")
                        .append("总共运行时间：${deviceDetail!!.runSumTime}\n")
                        .append("昨日工作时间：${deviceDetail!!.yesterdayWorkTime}\n")
            } else if (deviceType == PUMP_TYPE) {
                detailInfoBuilder.append("型号：${deviceDetail!!.code}\n")
                        .append("功率：${deviceDetail!!.power}\n")
                        .append("外观尺寸：${deviceDetail!!.size}\n")
                        .append("接口尺寸：${deviceDetail!!.portSize}\n")
                        .append("运行起始时间：${deviceDetail!!.runStartTime}\n")
                        .append("总共运行时间：${deviceDetail!!.runSumTime}\n")
                        .append("总耗能：${deviceDetail!!.sumConsume}\n")
            } else if (deviceType == LAMP_TYPE) {
                detailInfoBuilder.append("型号：${deviceDetail!!.code}\n")
                        .append("功率：${deviceDetail!!.power}\n")
                        .append("外观尺寸：${deviceDetail!!.size}\n")
                        .append("接口尺寸：${deviceDetail!!.portSize}\n")
                        .append("运行起始时间：${deviceDetail!!.runStartTime}\n")
                        .append("总共运行时间：${deviceDetail!!.runSumTime}\n")
                        .append("总耗能：${deviceDetail!!.sumConsume}\n")
            }

            // The Wi-Fi network name is shown for every device type.
            view.findViewById<TextView>(R.id.wifiName).text = "Wi-Fi网络：${deviceDetail!!.wifiName}"
            view.findViewById<TextView>(R.id.detailInfoTextView).text = detailInfoBuilder.toString()
        }
    }
}
