/*
 * Collects the Wi-Fi network the phone is currently on plus a typed password, and passes them to
 * DeviceConnectionFragment, started for a result. The DeviceInfo and reset flag this fragment
 * received are passed along too. onViewCreated stores the DeviceInfo argument, or finishes the
 * activity when it is absent, and wires the next button. onResume refreshes the spinner with the
 * current SSID each time the screen is shown. onActivityResult closes the hosting activity with
 * RESULT_OK once the child flow reports success.
 */
package com.fx.fish.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatSpinner
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView

import com.espressif.iot.esptouch.EspWifiAdminSimple
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.fragment.DeviceConnectionFragment.Companion.INFO
import com.fx.fish.fragment.DeviceConnectionFragment.Companion.RESET
import com.fx.fish.fragment.DeviceConnectionFragment.Companion.WIFI_PARAMS_KEY

class WifiConnectionFragment : BaseFragment() {
    private val TAG = WifiConnectionFragment::class.java.simpleName
    private var mWifiAdmin: EspWifiAdminSimple? = null
    private var wifiEnable = true
    private var deviceInfo : DeviceInfo? = null
    /**
     * Read once on first access; false when arguments are missing or lack the RESET key.
     */
    private val resetMode : Boolean by lazy { arguments?.getBoolean(RESET,false)?: false }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.wifi_connection_layout,container,false)
    }
    @SuppressLint("WifiManagerLeak")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parentView = activity.window.decorView
        parentView.findViewById<TextView>(R.id.navTitle).text = "选择设备工作Wi-Fi"
        mWifiAdmin = EspWifiAdminSimple(context)
        // Anything other than a DeviceInfo, including null, finishes the hosting activity and
        // leaves deviceInfo null.
        arguments.getSerializable(INFO).apply {
            if(this is DeviceInfo){
                this@WifiConnectionFragment.deviceInfo = this
            }else{
                activity.finish()
            }
        }
        this.view!!.findViewById<TextView>(R.id.next).setOnClickListener {
            val wifiPasswordString = this.view!!.findViewById<EditText>(R.id.wifiPassword).text.toString()
            // SSID and BSSID are read again at click time rather than taken from the spinner, so
            // they reflect the network connected at that moment.
            val apSsid = mWifiAdmin?.wifiConnectedSsid
            val apBssid = mWifiAdmin?.wifiConnectedBssid
            startFragmentForResult<DeviceConnectionFragment>(Bundle().apply {
                // Order matters to the receiver of WIFI_PARAMS_KEY: SSID, BSSID, password, then
                // the fixed "1".
                putStringArray(WIFI_PARAMS_KEY, arrayOf(apSsid, apBssid, wifiPasswordString, "1"))
                // Relies on onViewCreated having stored a DeviceInfo from the INFO argument.
                putSerializable(INFO, deviceInfo!!)
                putBoolean(RESET,resetMode)
            })
        }
    }

    override fun onResume() {
        super.onResume()
        val apSsid = mWifiAdmin?.wifiConnectedSsid
        // The adapter is rebuilt on every resume and only ever holds the single connected SSID, so
        // a network change made while away shows up on return.
        if (!TextUtils.isEmpty(apSsid)) {
            val spinner = view!!.findViewById<AppCompatSpinner>(R.id.spinner)
            spinner.adapter = ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_1,
                    listOf(apSsid!!))
        } else {
            ToastUtil.show("未检测到wifi连接")
            wifiEnable = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK for DEFAULT_REQUEST_CODE is forwarded to the caller and closes this
        // screen; any other result leaves it open for another attempt.
        if(requestCode== DEFAULT_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

}
