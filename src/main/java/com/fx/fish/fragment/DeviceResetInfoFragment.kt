/*
 * Walks a user through provisioning a device's Wi-Fi with Esptouch, then registers or updates that
 * device with the server. The arguments must carry a DeviceInfo and a Wi-Fi parameter array;
 * without either, the activity closes. While the screen is built, an equipment-info request
 * optionally loads a help image and a buy link. The next button stays usable only while the
 * checkbox is ticked, and each press runs EsptouchAsyncTask3. That task's result decides between
 * updating an existing user equipment (reset mode), adding a new one, or falling back to
 * DeviceResetFragment.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.espressif.iot.esptouch.EspWifiAdminSimple
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchResult
import com.espressif.iot.esptouch.IEsptouchTask
import com.squareup.picasso.Picasso
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.device_reset_info_layout.view.*

class DeviceResetInfoFragment : BaseFragment() {
    private var mWifiAdmin: EspWifiAdminSimple? = null
    private var deviceInfo: DeviceInfo? = null
    val TAG: String = this.javaClass.simpleName

    // Read once, on first use, from the RESET argument; it defaults to false when the arguments or
    // the key are absent. It chooses between updateUserEquipment and addUserEquipment after
    // provisioning succeeds.
    private val resetMode:Boolean by lazy {
        arguments?.getBoolean(DeviceConnectionFragment.RESET,false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null root means attributes that need a parent are ignored for the layout's top view.
        return inflater!!.inflate(R.layout.device_reset_info_layout,null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity!!.setTitle("设备重置")

        // Everything this screen needs (INFO, WIFI_PARAMS_KEY, RESET) comes from the arguments, so
        // it cannot run without them.
        if (arguments == null){
            activity!!.finish()
        }else{
            val info = arguments!!.getSerializable(DeviceConnectionFragment.INFO)
            if (info is DeviceInfo){
                this.view!!.deviceNameView.text = info.name
                deviceInfo = info
            }else{
                // Without a device there is nothing to configure, so the screen closes at once.
                activity!!.finish()
                return
            }
            mWifiAdmin = EspWifiAdminSimple(context)


            // Consent gate: the next button mirrors the checkbox state.
            this.view!!.checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
                this.view!!.next.isEnabled = isChecked
            }

            // A new task is created on every click because an AsyncTask instance can execute only
            // once. If the parameter array is missing, the click does nothing. The array is read
            // by index in doInBackground as SSID, BSSID, password and result count.
            this.view!!.next.setOnClickListener {
                val wifiTask = EsptouchAsyncTask3()
                arguments!!.getStringArray(DeviceConnectionFragment.WIFI_PARAMS_KEY)?.let {
                    wifiTask.execute(*it)
                }
            }

            // Only the first dataInfo entry is used, cast to a map. Errors are just printed, so
            // the help image and buy link simply stay absent. The activity check keeps the
            // callback from touching views after the screen has closed.
            AppApi.getEquipmentInfo(deviceInfo?.id!!).singleOrError().observeOn(AndroidSchedulers.mainThread()).subscribe { result, error ->
                if (error != null){
                    error.printStackTrace()
                }else{
                    if (activity != null && !activity!!.isFinishing){
                        if (result.data?.dataInfo != null){
                            val map = result.data!!.dataInfo!!.firstOrNull() as Map<String, Any>?
                            map?.let {
                                val url = map["HELPIMAGEURL"]
                                val buy = map["BUYURL"]
                                if (url != null && !TextUtils.isEmpty(url.toString())){
                                    Picasso.with(context).load(url.toString()).into(this.view!!.resetBg)
                                }

                                if (buy != null && !TextUtils.isEmpty(buy.toString())){
                                    val decorView = activity!!.window.decorView
                                    decorView.findViewById<TextView>(R.id.navRightText).text = "购买"
                                    decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
                                        val bundle = Bundle()
                                        bundle.putString("url",buy.toString())
                                        val intent  = Intent(context,AppFragmentActivity::class.java)
                                        intent.putExtra(BaseConstant.FRAGMENT_NAME,BaseWebViewFragment::class.java.name)
                                        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE,bundle)
                                        startActivity(intent)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker. mLock
    // orders the creation of mEsptouchTask in the background against the dialog's cancel listener
    // on the main thread.
    internal inner class EsptouchAsyncTask3 : AsyncTask<String, Void, List<IEsptouchResult>>() {
        private val mLock = Any()
        private var mProgressDialog: ProgressDialog? = null
        private var mEsptouchTask: IEsptouchTask? = null
        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(context)
            mProgressDialog!!.setMessage("配置中,请稍等...")
            mProgressDialog!!.setCanceledOnTouchOutside(false)
            // Cancelling the dialog interrupts the running task. Under the lock, the listener sees
            // either no task yet or a fully built one.
            mProgressDialog!!.setOnCancelListener {
                synchronized(mLock) {
                    Log.i(TAG, "progress dialog is canceled")
                    if (mEsptouchTask != null) {
                        mEsptouchTask!!.interrupt()
                    }
                }
            }
            // The empty handler gives the dialog a button that stays disabled during provisioning;
            // onPostExecute relabels it.
            mProgressDialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "请稍等...",
                    DialogInterface.OnClickListener { dialog, which -> })
            if (!mProgressDialog!!.isShowing) {
                mProgressDialog!!.show()
            }
            // getButton returns the button only after show(), so this must follow the show call.
            mProgressDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        }

        override fun doInBackground(vararg params: String): List<IEsptouchResult> {
            val taskResultCount: Int
            synchronized(mLock) {
                // The index 3 value must be a numeric string, or parseInt throws. For example, "1"
                // asks the task to wait for one device to answer.
                val apSsid = mWifiAdmin?.getWifiConnectedSsidAscii(params[0])
                val apBssid = params[1]
                val apPassword = params[2]
                taskResultCount = Integer.parseInt(params[3])
                mEsptouchTask = EsptouchTask(apSsid, apBssid, apPassword, context)
            }
            // This blocks until the requested number of results arrives or the task ends
            // otherwise. It runs outside the lock so the cancel listener can interrupt it
            // meanwhile.
            return mEsptouchTask!!.executeForResults(taskResultCount)
        }

        override fun onPostExecute(result: List<IEsptouchResult>) {
            mProgressDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).text = "确认"
            // Only the first result drives the outcome; the list is assumed to hold at least one
            // entry.
            val firstResult = result[0]
            // nothing to do when the task was cancelled
            if (!firstResult.isCancelled) {
                if (firstResult.isSuc) {
                    if (resetMode){
                        mProgressDialog!!.setMessage("配置成功,正在保存配置")
                        // Reset mode updates the existing userEquipmentId with the SSID from the
                        // arguments and the BSSID the device reported.
                        AppApi.updateUserEquipment(deviceInfo?.userEquipmentId!!,null,arguments!!.getStringArray(DeviceConnectionFragment.WIFI_PARAMS_KEY)[0],firstResult.bssid).singleOrError().observeOn(AndroidSchedulers.mainThread()).subscribe { response, error ->
                            mProgressDialog!!.dismiss()
                            if (error != null){
                                error.printStackTrace()
                                ToastUtil.show("修改失败")
                            }else{
                                if (activity != null && !activity!!.isFinishing){
                                    ToastUtil.show(response.message)
                                    // The screen closes with RESULT_OK only when the server
                                    // reports success; otherwise the message is shown and the user
                                    // stays here.
                                    if (response.success()){
                                        activity!!.setResult(Activity.RESULT_OK)
                                        activity!!.finish()
                                    }
                                }
                            }
                        }
                    }else{
                        mProgressDialog!!.setMessage("配置成功,正在添加设备")
                        // The add path registers the device by its id, together with the reported
                        // BSSID and the SSID from the arguments.
                        AppApi.addUserEquipment(deviceInfo?.id!!,firstResult.bssid,arguments!!.getStringArray(DeviceConnectionFragment.WIFI_PARAMS_KEY)[0]).singleOrError().observeOn(AndroidSchedulers.mainThread()).subscribe { response, error ->
                            mProgressDialog!!.dismiss()

                            // Unlike the update path, an add error is only printed, with no toast.
                            if (error != null){
                                error.printStackTrace()
                            }else{
                                if (activity != null && !activity!!.isFinishing){
                                    ToastUtil.show(response.message)
                                    if (response.success()){
                                        activity!!.setResult(Activity.RESULT_OK)
                                        activity!!.finish()
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // On a failed provisioning, DeviceResetFragment opens in a new
                    // AppFragmentActivity with a null bundle, and this activity ends with
                    // RESULT_CANCELED so its caller does not treat the device as added.
                    ToastUtil.show("连接失败")
                    mProgressDialog!!.dismiss()
                    activity!!.startActivity(Intent(activity,AppFragmentActivity::class.java).apply { 
                        putExtra(BaseConstant.FRAGMENT_NAME, DeviceResetFragment::class.java.name)
                        putExtra(BaseConstant.FRAGMENT_BUNDLE,null as Bundle?)
                    })
                    activity!!.setResult(Activity.RESULT_CANCELED,Intent())
                    activity!!.finish()
                }
            }

        }
    }
}
