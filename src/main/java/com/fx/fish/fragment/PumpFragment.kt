/*
 * Shows one pump's settings: on every resume it fetches the device's config, keeps the first entry
 * in deviceConfig and writes status, output power and the schedule switch into the layout. The
 * title bar's right button sends only the schedule switch's state back to the server. The schedule
 * row and the product name open other screens in AppFragmentActivity, both keyed by the device's
 * userEquipmentId, and the name responds only once a config has loaded. A failed load, or a
 * RESULT_OK from the detail screen, closes the host activity.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.Serializable

/**
 * The pump's screen, like HeaterFragment's: its status and output power, its power schedule
 * (SwitchControlListFragment in pump mode) with the schedule switch saved from the title bar, and
 * its detail screen.
 */
class PumpFragment : BaseFragment() {

    /**
     * The arguments must carry a DeviceInfo under DEVICE_DATA_KEY; otherwise the first access
     * throws.
     */
    private val deviceInfo: DeviceInfo by lazy {
        arguments!!.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY) as DeviceInfo
    }
    /**
     * Null until a load succeeds, so the schedule screen may get a null list.
     */
    private var deviceConfig: DeviceConfig? = null
    private val DEVICE_DETAIL_REQUEST_ID = 103

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.pump_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "设备详情"
        decorView.findViewById<TextView>(R.id.navRightText).text = "保存"
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener { saveConfig() }
        view!!.findViewById<View>(R.id.timeSetView).setOnClickListener {
            val args = Bundle()
            args.putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, deviceInfo.userEquipmentId)
            args.putSerializable(DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY, deviceConfig?.timeSetList as Serializable?)
            args.putString(SwitchControlListFragment.DEVICE_TYPE, SwitchControlListFragment.PUMP)
            openFragment(AppFragmentActivity::class.java, SwitchControlListFragment::class.java, args)
        }
        view.findViewById<TextView>(R.id.productName).setOnClickListener {
            val config = deviceConfig ?: return@setOnClickListener
            val bundle = Bundle()
            bundle.putString(DeviceDetailFragment.DEVICE_ID_KEY, config.id)
            bundle.putString(DeviceDetailFragment.USER_DEVICE_ID_KEY, deviceInfo.userEquipmentId)
            bundle.putBoolean(DeviceDetailFragment.DEVICE_STATUS_KEY, config.isOpenWarm == 1)
            // Type 2 matches the equitpmenttypeid sent by saveConfig.
            bundle.putInt(DeviceDetailFragment.DEVICE_TYPE_KEY, 2)
            openFragment(AppFragmentActivity::class.java, DeviceDetailFragment::class.java, bundle, DEVICE_DETAIL_REQUEST_ID)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up changes made on the schedule screen.
        AppApi.getUserEquipmentConfig(deviceInfo.userEquipmentId!!).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, error ->
                if (activity == null || activity!!.isFinishing) return@subscribe
                // The error check comes first because result is null when error is set.
                if (error != null || !result.success()) {
                    ToastUtil.show(result?.message ?: "加载配置失败")
                    activity!!.finish()
                    return@subscribe
                }
                // Only the first entry is shown; an empty list leaves the views unbound.
                result.data?.dataInfo?.firstOrNull()?.let { bindData(it) }
            }
    }

    private fun bindData(config: DeviceConfig) {
        deviceConfig = config
        view!!.findViewById<TextView>(R.id.productName).text = deviceInfo.name
        view!!.findViewById<TextView>(R.id.deviceStatusView).text = if (config.isOpenWarm == 1) "已开启" else "已关闭"
        view!!.findViewById<TextView>(R.id.outputPowerView).text = "输出功率:${config.outputPower}%"
        view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked = config.isOpenTimeSet == 1
    }

    private fun saveConfig() {
        // The switch is read at click time, so the saved value is what the user last set, not what
        // was loaded.
        val openTimeSet = view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked
        AppApi.updateEquipmentConfig(deviceInfo.userEquipmentId!!, isOpenTimeSet = if (openTimeSet) "1" else "0",
            equitpmenttypeid = 2)
            .singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, error ->
                error?.printStackTrace()
                ToastUtil.show(result?.message)
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The detail screen returns RESULT_OK once the device is deleted.
        if (requestCode == DEVICE_DETAIL_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            activity!!.finish()
        }
    }
}
