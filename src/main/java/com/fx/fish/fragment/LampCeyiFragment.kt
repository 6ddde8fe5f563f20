/*
 * Lets the user set a lamp's white, red, green and blue levels as percentages and saves them to
 * the server. onViewCreated must run first. It reads the selected DeviceConfig from the arguments,
 * sets each wheel's range and value, seeds two parallel sets of state (the 0–100 percentages that
 * are saved and their 0–255 scaled copies) and registers listeners. Wheel changes update both sets
 * and repaint a preview drawable built from red, green and blue only, while the brightness seek
 * view updates only the white percentage. The Save button in the navigation bar sends the four
 * percentages through AppApi.updateEquipmentConfig.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.widget.CustomSeekView
import com.fx.fish.widget.PreviewDrawable
import com.fx.fish.widget.Wheel
import io.reactivex.android.schedulers.AndroidSchedulers

class LampCeyiFragment : BaseFragment(), NumberPicker.OnValueChangeListener, CustomSeekView.OnProgressChangeListener {
    /**
     * A single drawable reused for the preview. Each change recolours it and sets it again as the
     * preview view's background.
     */
    private val colorDrawable = PreviewDrawable()
    private val delay = 1000L
    /**
     * This Serializable argument is cast to DeviceInfo only when saving, to read its
     * userEquipmentId.
     */
    private val deviceInfo by lazy {
        arguments!!.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY)
    }
    /**
     * Channel levels scaled to 0–255 for the preview colour.
     */
    private var currentW = 0
    private var currentR = 0
    private var currentG =0
    private var currentB = 0
    private var currentColor =0
    /**
     * Channel levels as 0–100 percentages; these are the values that get saved.
     */
    private var rProgress = 0
    private var gProgress = 0
    private var bProgress =0
    private var wProgress =0
    private var deviceConfig: DeviceConfig?=null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater!!.inflate(R.layout.lamp_custom, null)


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ranges are set before the values below, so each stored percentage lands inside 0–100.
        getView()!!.findViewById<Wheel>(R.id.w_wheel).maxValue = 100
        getView()!!.findViewById<Wheel>(R.id.w_wheel).minValue = 0

        getView()!!.findViewById<Wheel>(R.id.r_wheel).maxValue = 100
        getView()!!.findViewById<Wheel>(R.id.r_wheel).minValue = 0

        getView()!!.findViewById<Wheel>(R.id.g_wheel).maxValue = 100
        getView()!!.findViewById<Wheel>(R.id.g_wheel).minValue = 0

        getView()!!.findViewById<Wheel>(R.id.b_wheel).maxValue = 100
        getView()!!.findViewById<Wheel>(R.id.b_wheel).minValue = 0
        // The "selected" argument must hold a DeviceConfig; any other value makes the cast throw.
        deviceConfig =arguments!!.getSerializable("selected") as DeviceConfig
        getView()!!.findViewById<Wheel>(R.id.w_wheel).value =deviceConfig!!.w
        getView()!!.findViewById<Wheel>(R.id.r_wheel).value =deviceConfig!!.r
        getView()!!.findViewById<Wheel>(R.id.g_wheel).value =deviceConfig!!.g
        getView()!!.findViewById<Wheel>(R.id.b_wheel).value =deviceConfig!!.b
        rProgress =deviceConfig!!.r
        gProgress =deviceConfig!!.g
        bProgress =deviceConfig!!.b
        wProgress =deviceConfig!!.w
        // Scaling truncates: 50% gives 255 × 0.5 = 127.5, which is stored as 127, while 100% gives
        // 255 and 0% gives 0.
        currentW = (255 * (wProgress / 100.0)).toInt()
        currentR = (255 * (rProgress / 100.0)).toInt()
        currentG = (255 * (gProgress / 100.0)).toInt()
        currentB = (255 * (bProgress / 100.0)).toInt()
        // Packs an opaque ARGB value: for R=255, G=127 and B=0 the result is 0xFFFF7F00. White is
        // not part of the preview.
        currentColor = (255 shl 24) or (currentR shl 16) or (currentG shl 8) or currentB
        colorDrawable.setColor(currentColor)
        getView()!!.findViewById<ImageView>(R.id.lampPreviewView).setBackgroundDrawable(colorDrawable)
        // Only the red, green and blue wheels get this listener; white is changed through the
        // brightness seek view below.
        getView()!!.findViewById<Wheel>(R.id.r_wheel).setOnValueChangedListener(this)
        getView()!!.findViewById<Wheel>(R.id.g_wheel).setOnValueChangedListener(this)
        getView()!!.findViewById<Wheel>(R.id.b_wheel).setOnValueChangedListener(this)
        getView()!!.findViewById<CustomSeekView>(R.id.brightness).setProgress(deviceConfig!!.w)
        getView()!!.findViewById<CustomSeekView>(R.id.brightness).setProgressListener(this)
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navRightText).text = "保存"
        decorView.findViewById<TextView>(R.id.navTitle).text = "侧翼灯"
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            saveConfig()
        }
    }

    private fun saveConfig() {
        Log.d(javaClass.name, "w = ${wProgress}")
        // Sends the current r, g, b and w percentages together with fixed values for the other
        // positional arguments. deviceInfo must be a DeviceInfo with a non-null userEquipmentId.
        AppApi.updateEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!,
                null,
                null, null,
                null, null,
                null,
                0,
                3,
                rProgress,gProgress,bProgress,wProgress,0,
                11)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, error ->
                    error?.let {
                        // A failed request is only logged, with no message to the user.
                        it.printStackTrace()
                    } ?: run {
                        activity?.run {
                            // Any server reply, successful or not, is shown as a toast while the
                            // activity is still running.
                            if (!isFinishing) {
                                ToastUtil.show(result.message)
                            }
                        }
                    }



                }

    }

    /**
     * The changed picker is matched by identity against each wheel. Whichever branch runs, the
     * preview colour is rebuilt afterwards from all three scaled channels.
     */
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        when (picker) {
            getView()!!.findViewById<Wheel>(R.id.w_wheel) -> {
                wProgress = newVal
                currentW = (255 * (newVal / 100.0)).toInt()
            }

            getView()!!.findViewById<Wheel>(R.id.r_wheel) -> {
                rProgress = newVal
                currentR = (255 * (newVal / 100.0)).toInt()
            }

            getView()!!.findViewById<Wheel>(R.id.g_wheel) -> {
                gProgress = newVal
                currentG = (255 * (newVal / 100.0)).toInt()
            }

            getView()!!.findViewById<Wheel>(R.id.b_wheel) -> {
                bProgress = newVal
                currentB = (255 * (newVal / 100.0)).toInt()
            }
        }
        currentColor = (255 shl 24) or (currentR shl 16) or (currentG shl 8) or currentB
        colorDrawable.setColor(currentColor)
        getView()!!.findViewById<ImageView>(R.id.lampPreviewView).background = colorDrawable

    }

    /**
     * Updates only the saved white percentage; the preview and currentW stay unchanged.
     */
    override fun progressChange(progress: Int) {
        wProgress =progress
    }
}
