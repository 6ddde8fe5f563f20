/*
 * Shows one heater's configuration and lets the user edit it, using the DeviceInfo passed in the
 * fragment arguments. On view creation it fetches the user equipment config, shows the first entry
 * in the views and keeps it in deviceConfig. Screens opened from injectView send their edits back
 * through onActivityResult, which updates deviceConfig, tempSet and the output temperature fields.
 * The nav bar's right button calls refreshConfig, which sends the time switch state, the output
 * temperatures and tempSet to the server.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.BackCallback
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.Serializable

class HeaterFragment : BaseFragment(), BackCallback {


    /**
     * Read once, on first access; the !! makes a fragment created without arguments throw here.
     * Later code casts this to DeviceInfo, and onViewCreated finishes the activity when it is not
     * one or has no userEquipmentId.
     */
    private val deviceInfo: Serializable? by lazy {
        arguments!!.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY)
    }

    private var confirmSwitchDevice: Boolean = true
    private var confirmSwitchTime: Boolean = false
    private var isRefreshing = false
    private var deviceConfig: DeviceConfig? = null
    /**
     * Alarm bounds returned by TemperatureAlarmFragment; they stay null until that screen returns
     * RESULT_OK, and refreshConfig sends them as they are.
     */
    private var outputMinTemp: String? = null
    private var outputMaxTemp: String? = null
    /**
     * Set temperature as a whole number; it is 0 until bindData parses config.tempSet or
     * TemperatureAlarmFragment2 returns a value.
     */
    private var tempSet = 0
    /**
     * These request codes tell the results apart in onActivityResult.
     */
    private val TEMP_SET_REQUEST_KEY = 100
    private val TEMP_ALARM_REQUEST_KEY = 200
    private val DEVICE_DETAIL_REQUEST_ID = 103

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.heater_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "设备详情"
        decorView.findViewById<TextView>(R.id.navRightText).text = "保存"
        // The save button passes false, so the screen stays open and shows the server's message
        // after saving.
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            refreshConfig(false)
        }
        // Click handlers are attached before the config loads, so handlers that pass deviceConfig
        // forward pass null until bindData runs.
        injectView()
        if (deviceInfo is DeviceInfo) {
            // Without a userEquipmentId neither the fetch nor a later save has an id to use, so
            // the screen closes.
            if ((deviceInfo as DeviceInfo).userEquipmentId.isNullOrEmpty()) {
                activity!!.finish()
                return
            }
            // singleOrError fails the request if the stream emits no item or more than one.
            // Results are observed on the main thread because bindData writes to views.
            AppApi.getUserEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    this@HeaterFragment.showLoading(false)
                }
                .doAfterTerminate {
                    // doAfterTerminate hides the loader after both success and error.
                    hideLoading()
                }
                .subscribe { result, error ->
                    if (error != null) {
                        error.printStackTrace()
                        ToastUtil.show("加载配置失败")
                        activity?.finish()
                        return@subscribe
                    } else if (activity == null || activity!!.isFinishing) {
                        return@subscribe
                    }
                    // A response that arrives but reports failure shows its message and closes the
                    // screen, just as a network error does.
                    if (result.success()) {
                        bindData(result.data?.dataInfo)
                    } else {
                        ToastUtil.show(result.message)
                        activity!!.finish()
                    }
                }
        } else {
            activity!!.finish()
        }
    }

    private fun injectView() {
        // Opens the schedule list with timeSetList, which is null before load; no request code is
        // given, so no result comes back here.
        view!!.findViewById<LinearLayout>(R.id.timeSetView)
            .setOnClickListener {
                val args = Bundle()
                args.putString(
                    DeviceHomeFragment.DEVICE_USER_ID_KEY,
                    (deviceInfo as DeviceInfo).userEquipmentId
                )
                args.putSerializable(
                    DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY,
                    deviceConfig?.timeSetList
                )
                args.putString(
                    SwitchControlListFragment.DEVICE_TYPE,
                    SwitchControlListFragment.HEATER
                )
                openFragment(
                    AppFragmentActivity::class.java,
                    SwitchControlListFragment::class.java,
                    args
                )
            }
        // Alarm range editor; its result comes back under TEMP_ALARM_REQUEST_KEY.
        view!!.findViewById<LinearLayout>(R.id.tempConfigView)
            .setOnClickListener {
                val args = Bundle()
                args.putString(
                    DeviceHomeFragment.DEVICE_USER_ID_KEY,
                    (deviceInfo as DeviceInfo).userEquipmentId
                )
                args.putSerializable(
                    DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY,
                    deviceConfig
                )
                openFragment(
                    AppFragmentActivity::class.java,
                    TemperatureAlarmFragment::class.java,
                    args,
                    TEMP_ALARM_REQUEST_KEY
                )
            }
        view!!.findViewById<TextView>(R.id.warnCountView)
            .setOnClickListener {
                val args = Bundle()
                // The id is forced with !! here, while the other handlers put a possibly null id.
                args.putString(MessageListFragment.SOURCE_ID_KEY, (deviceInfo as DeviceInfo).userEquipmentId!!)
                args.putInt(MessageListFragment.TYPE_KEY, 2)
                openFragment(
                    AppFragmentActivity::class.java,
                    MessageListFragment::class.java,
                    args
                )
            }

        // The set temperature editor; its result comes back under TEMP_SET_REQUEST_KEY and
        // replaces tempSet.
        view!!.findViewById<TextView>(R.id.currentTempBigView)
            .setOnClickListener {
                val args = Bundle()
                args.putString(
                    DeviceHomeFragment.DEVICE_USER_ID_KEY,
                    (deviceInfo as DeviceInfo).userEquipmentId
                )
                args.putSerializable(
                    DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY,
                    deviceConfig
                )
                openFragment(
                    AppFragmentActivity::class.java,
                    TemperatureAlarmFragment2::class.java,
                    args,
                    TEMP_SET_REQUEST_KEY
                )
            }
        view!!.findViewById<TextView>(R.id.productName)
            .setOnClickListener {
                // deviceConfig is null until bindData runs, so a tap before the config loads does
                // nothing.
                val config = deviceConfig ?: return@setOnClickListener
                val bundle = Bundle()
                bundle.putString(
                    DeviceDetailFragment.DEVICE_ID_KEY,
                    config.id
                )
                bundle.putString(
                    DeviceDetailFragment.USER_DEVICE_ID_KEY,
                    (deviceInfo as DeviceInfo).userEquipmentId
                )
                // Heating is on when isOpenWarm is 1, the same rule bindData uses for the status
                // label.
                bundle.putBoolean(
                    DeviceDetailFragment.DEVICE_STATUS_KEY,
                    config.isOpenWarm == 1
                )
                bundle.putInt(
                    DeviceDetailFragment.DEVICE_TYPE_KEY,
                    1
                )
                // A RESULT_OK from this screen closes this one too, and a status change result
                // updates the label (see onActivityResult).
                openFragment(
                    AppFragmentActivity::class.java,
                    DeviceDetailFragment::class.java,
                    bundle,
                    DEVICE_DETAIL_REQUEST_ID
                )
            }
    }


    /**
     * A null or empty list leaves the views at their layout defaults and deviceConfig null.
     */
    private fun bindData(data: List<DeviceConfig>?) {
        if (!data.isNullOrEmpty()) {
            val config = data[0]
            // For example, a tempSet of "26.5" becomes 26 through intValue.
            tempSet = intValue(config.tempSet)
            deviceConfig = config
            view!!.findViewById<TextView>(R.id.productName).text =
                (deviceInfo as DeviceInfo).name
            view!!.findViewById<TextView>(R.id.productName).paintFlags =
                view!!.findViewById<TextView>(R.id.warnCountView).paintFlags or Paint.UNDERLINE_TEXT_FLAG
            view!!.findViewById<TextView>(R.id.currentTempBigView).text =
                config.currentTemp + "℃"
            view!!.findViewById<TextView>(R.id.currentTempView).text =
                "缸内温度:${config.currentTemp}℃"
            view!!.findViewById<TextView>(R.id.indoorTempView).text =
                "室温:${config.indoorTemp}℃"
            view!!.findViewById<TextView>(R.id.deviceStatusView).text =
                if (config.isOpenWarm == 1) "已开启" else "已关闭"
            // A count of 0 shows the plain label, and a count of 3 appends "(3)".
            view!!.findViewById<TextView>(R.id.warnCountView).text =
                if (config.msgCount == 0) "查看故障报警"
                else
                    "查看故障报警(${config.msgCount})"
            view!!.findViewById<TextView>(R.id.warnCountView).paintFlags =
                view!!.findViewById<TextView>(R.id.warnCountView).paintFlags or Paint.UNDERLINE_TEXT_FLAG


            confirmSwitchTime = true
            confirmSwitchDevice = true
            // The switch is checked when isOpenTimeSet is 1; refreshConfig later reads this switch
            // state and sends it.
            view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked =
                config.isOpenTimeSet == 1

            // A missing, empty or zero bound falls back to the TemperatureAlarmFragment constant,
            // so a null warnMinTemp shows LOW_MIN_TEMP. onActivityResult repeats this rule after
            // an edit.
            var lowTemp = intValue(config.warnMinTemp)
            if (lowTemp == 0) {
                lowTemp = TemperatureAlarmFragment.LOW_MIN_TEMP
            }
            var highTemp = intValue(config.warnMaxTemp)
            if (highTemp == 0) {
                highTemp = TemperatureAlarmFragment.HIGH_MIN_TEMP
            }
            view!!.findViewById<TextView>(R.id.tempConfigValueView).text =
                "$lowTemp℃ - $highTemp℃"
        }
    }

    private fun intValue(string: String?): Int {
        // Parses through Double so that decimal strings work, truncating toward zero: "28.9"
        // becomes 28 and "-0.5" becomes 0. A string that is not a number throws
        // NumberFormatException.
        return if (string.isNullOrEmpty()) 0 else string!!.toDouble().toInt()
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    private fun refreshConfig(needFinish: Boolean) {
        // Ignores a second tap while a save is running. The flag is set in doOnSubscribe and
        // cleared in the subscriber.
        if (isRefreshing) return
        val openTimeSet = view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked
        // outputMinTemp and outputMaxTemp are null unless the alarm editor returned, and tempSet
        // is 0 if it was never loaded or set.
        AppApi.updateEquipmentConfig(
            (deviceInfo as DeviceInfo).userEquipmentId!!,
            null,
            if (openTimeSet) "1" else "0",
            null,
            null,
            outputMinTemp,
            outputMaxTemp,
            tempSet,
            1
        )
            .singleOrError().observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                isRefreshing = true
                this@HeaterFragment.showLoading(false)
                ToastUtil.show("正在保存配置")
            }.subscribe { result, error ->
                if (error != null) error.printStackTrace()
                // On error the flag and the loader are still reset. result is null then, so a null
                // message is passed to the toast.
                isRefreshing = false
                hideLoading()
                // When needFinish is true the activity closes whatever the outcome; the nav button
                // is the only caller and passes false.
                if (needFinish) {
                    activity!!.finish()
                    return@subscribe
                } else if (activity == null || activity!!.isFinishing) {
                    return@subscribe
                }
                ToastUtil.show(result?.message)

            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == TEMP_SET_REQUEST_KEY && resultCode == Activity.RESULT_OK) {
            // A missing extra gives 0. The value is also copied into deviceConfig as a string, so
            // screens opened later with deviceConfig see it.
            tempSet = data?.getIntExtra(TemperatureAlarmFragment2.RESULT_KEY, 0) ?: 0
            deviceConfig?.let {
                it.tempSet = tempSet.toString()
            }
        } else if (requestCode == TEMP_ALARM_REQUEST_KEY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Both bounds are replaced even when an extra is absent; the label is then redrawn
                // with the same zero fallback as bindData.
                outputMaxTemp = data.getStringExtra(TemperatureAlarmFragment.MAX_RESULT_KEY)
                outputMinTemp = data.getStringExtra(TemperatureAlarmFragment.MIN_RESULT_KEY)
                deviceConfig?.let { config ->
                    config.warnMinTemp = outputMinTemp
                    config.warnMaxTemp = outputMaxTemp
                    var lowTemp = intValue(config.warnMinTemp)
                    if (lowTemp == 0) {
                        lowTemp = TemperatureAlarmFragment.LOW_MIN_TEMP
                    }
                    var highTemp = intValue(config.warnMaxTemp)
                    if (highTemp == 0) {
                        highTemp = TemperatureAlarmFragment.HIGH_MIN_TEMP
                    }
                    view!!.findViewById<TextView>(R.id.tempConfigValueView).text =
                        "$lowTemp℃ - $highTemp℃"
                }
            }
        } else if (requestCode == DEVICE_DETAIL_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK) {
                activity!!.finish()
            } else if (resultCode == DeviceDetailFragment.DEVICE_STATUS_CHANGE_RESULT_CODE && data != null) {
                val status = data.getBooleanExtra(DeviceDetailFragment.DEVICE_STATUS_KEY, false)
                // deviceConfig is not null here, because the productName handler opens the detail
                // screen only after the config has loaded.
                deviceConfig!!.isOpenWarm = if (status) 1 else 0
                view!!.findViewById<TextView>(R.id.deviceStatusView).text =
                    if (status) "已开启" else "已关闭"
            }
        }
    }
}
