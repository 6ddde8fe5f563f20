/*
 * Walks the user through putting a device on Wi-Fi with Esptouch, then records the device with the
 * server. onViewCreated needs a DeviceInfo under INFO in the arguments; without one the host
 * activity closes at once. It also fetches a help image and an optional buy link for the device.
 * Ticking the checkbox enables the next button, which runs EsptouchAsyncTask3 with the Wi-Fi
 * string array from the arguments. On success the task updates the existing record when RESET is
 * set, or adds a new one when it is not, and finishes with RESULT_OK; on failure it opens the
 * reset screen and finishes with RESULT_CANCELED.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.text.TextUtils
import android.widget.TextView
import com.espressif.iot.esptouch.EspWifiAdminSimple
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchResult
import com.espressif.iot.esptouch.IEsptouchTask
import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class DeviceConnectionFragment : BaseFragment() {
    companion object {
        /**
         * Argument key for a string array of SSID, BSSID, password and expected result count.
         * Element 0 is also sent to the server as the Wi-Fi name.
         */
        val WIFI_PARAMS_KEY = "wifi_params_key"
        val INFO = "info"
        val RESET = "reset"
    }

    val TAG = javaClass.simpleName

    /**
     * Created in onViewCreated only after the INFO argument has passed its checks; null before
     * that.
     */
    private var mWifiAdmin: EspWifiAdminSimple? = null

    /**
     * Set only when the INFO argument is a DeviceInfo. Later code dereferences it and its ids with
     * !!.
     */
    private var deviceInfo: DeviceInfo? = null
    /**
     * False when there are no arguments or the key is absent. In onPostExecute it picks
     * updateUserEquipment over addUserEquipment.
     */
    private val resetMode by lazy { arguments?.getBoolean(RESET, false) ?: false }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.device_connection_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView = activity!!.window.decorView
        if (arguments == null) {
            activity?.finish()
            return
        }
        val serializable = arguments!!.getSerializable(INFO)
        // A missing or wrongly typed INFO closes the host activity, so nothing below runs without
        // a DeviceInfo.
        if (serializable !is DeviceInfo) {
            activity?.finish()
            return
        }
        decorView.findViewById<TextView>(R.id.navTitle).text = serializable.name
        deviceInfo = serializable
        mWifiAdmin = EspWifiAdminSimple(context!!)
        this.view!!.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            this.view!!.findViewById<TextView>(R.id.next).isEnabled = isChecked
        }
        this.view!!.findViewById<TextView>(R.id.next).setOnClickListener {
            // A new task is built on every click because an AsyncTask instance can execute only
            // once. If the Wi-Fi array is absent, the click does nothing.
            val wifiTask = EsptouchAsyncTask3()
            arguments!!.getStringArray(WIFI_PARAMS_KEY)?.let {
                wifiTask.execute(*it)
            }
        }
        this.view!!.findViewById<TextView>(R.id.lightStatusView).setOnClickListener {
            // The result comes back through onActivityResult under DEFAULT_REQUEST_CODE.
            startFragmentForResult(DeviceResetInfoFragment::class.java.name, DEFAULT_REQUEST_CODE, arguments)
        }
        // singleOrError turns the request into a Single, so the BiConsumer gets either a result or
        // an error, delivered on the main thread.
        AppApi.getEquipmentInfo(deviceInfo!!.id!!).singleOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(BiConsumer { result: BaseResult<DataInfo<Map<*, *>>>?, error: Throwable? ->
            if (error != null) {
                error.printStackTrace()
                return@BiConsumer
            }
            // The response can arrive after the user has left; touching views then would fail.
            if (activity == null || activity!!.isFinishing) {
                return@BiConsumer
            }
            if (result!!.data == null) return@BiConsumer
            // Only the first map in dataInfo is used; an empty or null list ends here.
            val map = result.data!!.dataInfo?.firstOrNull() ?: return@BiConsumer
            val helpImageUrl = map["HELPIMAGEURL"]
            val buyUrl = map["BUYURL"]
            // Missing or empty values leave the view unchanged, so the layout's default background
            // stays.
            if (helpImageUrl != null && !TextUtils.isEmpty(helpImageUrl.toString())) {
                Picasso.with(context).load(helpImageUrl.toString()).into(this.view!!.findViewById<ImageView>(R.id.resetBg))
            }
            if (buyUrl != null && !TextUtils.isEmpty(buyUrl.toString())) {
                val decorView2 = activity!!.window.decorView
                // The nav bar's right text gets a fixed label and opens the buy URL in a web view.
                decorView2.findViewById<TextView>(R.id.navRightText).text = "购买"
                decorView2.findViewById<TextView>(R.id.navRightText).setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("url", buyUrl.toString())
                    startFragment(BaseWebViewFragment::class.java.name, bundle)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK from the reset-info screen closes this one too and passes on; a cancel passes on
        // only when it carries data.
        if (requestCode == DEFAULT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                activity?.setResult(Activity.RESULT_CANCELED)
                activity!!.finish()
            }
        }
    }

    /**
     * An inner class, so it reaches the fragment's context, arguments, mWifiAdmin and deviceInfo.
     * The progress dialog stays up during provisioning, and cancelling the dialog interrupts the
     * Esptouch task.
     */
    private inner class EsptouchAsyncTask3 : AsyncTask<String, Void, List<IEsptouchResult>>() {

        private var mProgressDialog: ProgressDialog? = null
        private var mEsptouchTask: IEsptouchTask? = null
        /**
         * Guards mEsptouchTask, which is written on the background thread and read by the dialog's
         * cancel listener on the main thread. A cancel before the task is created finds null and
         * interrupts nothing.
         */
        private val mLock = Any()

        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(context)
            mProgressDialog!!.setMessage("配置中,请稍等...")
            mProgressDialog!!.setCanceledOnTouchOutside(false)
            mProgressDialog!!.setOnCancelListener { dialog ->
                synchronized(mLock) {
                    Log.i(TAG, "progress dialog is canceled")
                    mEsptouchTask?.interrupt()
                }
            }
            // The button's handler does nothing. The button is fetched and disabled only after
            // show(), because a dialog's buttons exist only once it is shown.
            mProgressDialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "请稍等...") { dialog: DialogInterface?, which: Int -> }
            if (!mProgressDialog!!.isShowing) {
                mProgressDialog!!.show()
            }
            mProgressDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        }

        // params: ssid, bssid, password, expected result count
        override fun doInBackground(vararg params: String): List<IEsptouchResult> {
            val taskResultCount: Int
            synchronized(mLock) {
                val apSsid = mWifiAdmin?.getWifiConnectedSsidAscii(params[0])
                val apBssid = params[1]
                val apPassword = params[2]
                val taskResultCountStr = params[3]
                // The count says how many device results to wait for; "1" stops after the first.
                // Non-numeric text throws NumberFormatException.
                taskResultCount = Integer.parseInt(taskResultCountStr)

                mEsptouchTask = EsptouchTask(apSsid, apBssid, apPassword, context)
            }
            // Runs outside the lock so the cancel listener can take the lock and interrupt while
            // this blocks.
            return mEsptouchTask!!.executeForResults(taskResultCount)
        }

        override fun onPostExecute(result: List<IEsptouchResult>) {
            mProgressDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setText("确认")
            // Only the first result is examined. A cancel from the dialog returns here, and the
            // dialog has already closed itself.
            val firstResult = result[0]
            if (firstResult.isCancelled) {
                return
            }
            // The BSSID reported by the device is sent to the server as its MAC.
            if (firstResult.isSuc) {
                if (resetMode) {
                    mProgressDialog!!.setMessage("配置成功,正在保存配置")
                    // Reset mode updates the user's existing equipment record with the Wi-Fi name
                    // and new device BSSID.
                    AppApi.updateUserEquipment(deviceInfo!!.userEquipmentId!!,
                            wifi = arguments!!.getStringArray(WIFI_PARAMS_KEY)!![0],
                            mac = firstResult.bssid)
                            .singleOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(BiConsumer { response: BaseResult<Any>?, error: Throwable? ->
                        mProgressDialog!!.dismiss()
                        // The dialog is dismissed before any check, so it closes on error, on
                        // success and when the activity is gone.
                        if (error != null) {
                            error.printStackTrace()
                            ToastUtil.show("修改失败")
                            return@BiConsumer
                        }
                        if (activity == null || activity!!.isFinishing) {
                            return@BiConsumer
                        }
                        ToastUtil.show(response!!.message)
                        // Only a successful response closes the screen with RESULT_OK; otherwise
                        // the server's message is shown and the screen stays.
                        if (response.success()) {
                            activity?.setResult(Activity.RESULT_OK)
                            activity?.finish()
                        }
                    })
                } else {
                    mProgressDialog!!.setMessage("配置成功,正在添加设备")
                    // Add mode registers the device by its id, sending the device BSSID and the
                    // Wi-Fi name.
                    AppApi.addUserEquipment(deviceInfo!!.id!!, firstResult.bssid, arguments!!.getStringArray(WIFI_PARAMS_KEY)!![0]).singleOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(BiConsumer { response: BaseResult<Any>?, error: Throwable? ->
                        mProgressDialog!!.dismiss()
                        if (error != null) {
                            error.printStackTrace()
                            return@BiConsumer
                        }
                        if (activity == null || activity!!.isFinishing) {
                            return@BiConsumer
                        }
                        ToastUtil.show(response!!.message)
                        if (response.success()) {
                            activity?.setResult(Activity.RESULT_OK)
                            activity?.finish()
                        }
                    })
                }
            } else {
                // Provisioning failed, so the reset screen is opened and this one closes with
                // RESULT_CANCELED.
                ToastUtil.show("连接失败")
                mProgressDialog!!.dismiss()
                activity!!.startFragment(DeviceResetFragment::class.java.name)
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
            }
        }
    }
}
