/*
 * Lets the user set four lamp channels (W, R, G, B) as 0..100 percentages on four Wheel pickers,
 * starting from a DeviceConfig passed under the "selected" key. Each channel keeps two values: the
 * percentage that is sent on save, and a 0..255 value used only to build the preview colour.
 * onValueChange updates the changed channel and rebuilds the ARGB colour on a single shared
 * PreviewDrawable. W is tracked and saved, but it never enters the preview colour. The save button
 * in the title bar sends the percentages together with the userEquipmentId of the DeviceInfo
 * argument.
 */
package com.fx.fish.fragment

import android.os.Bundle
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
import com.fx.fish.widget.PreviewDrawable
import com.fx.fish.widget.Wheel
import io.reactivex.android.schedulers.AndroidSchedulers

class LampCustomFragment : BaseFragment(), NumberPicker.OnValueChangeListener {

    private val delay: Long = 1000
    /**
     * Percentages exactly as shown on the wheels, 0..100, and the values passed to
     * updateEquipmentConfig.
     */
    private var rProgress: Int = 0
    private var gProgress: Int = 0
    private var bProgress: Int = 0
    private var wProgress: Int = 0
    /**
     * Channel values scaled to 0..255 for the preview; currentW is computed but left out of
     * currentColor.
     */
    private var currentW: Int = 0
    private var currentR: Int = 0
    private var currentG: Int = 0
    private var currentB: Int = 0
    private var currentColor: Int = 0
    /**
     * One drawable is reused for the whole screen, and each setColor call changes it in place.
     */
    private val colorDrawable = PreviewDrawable()
    private lateinit var deviceConfig: DeviceConfig
    /**
     * Read lazily and cast to DeviceInfo only inside saveConfig.
     */
    private val deviceInfo by lazy {
        arguments.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY)
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.lamp_custom, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each range is set before the initial values are assigned below.
        this.view.findViewById<Wheel>(R.id.w_wheel).maxValue = 100
        this.view.findViewById<Wheel>(R.id.w_wheel).minValue = 0

        this.view.findViewById<Wheel>(R.id.r_wheel).maxValue = 100
        this.view.findViewById<Wheel>(R.id.r_wheel).minValue = 0

        this.view.findViewById<Wheel>(R.id.g_wheel).maxValue = 100
        this.view.findViewById<Wheel>(R.id.g_wheel).minValue = 0

        this.view.findViewById<Wheel>(R.id.b_wheel).maxValue = 100
        this.view.findViewById<Wheel>(R.id.b_wheel).minValue = 0

        // Needs a DeviceConfig under "selected"; if it is missing or of another type, this cast
        // throws.
        deviceConfig = arguments.getSerializable("selected") as DeviceConfig
        this.view.findViewById<Wheel>(R.id.w_wheel).value = deviceConfig.w
        this.view.findViewById<Wheel>(R.id.r_wheel).value = deviceConfig.r
        this.view.findViewById<Wheel>(R.id.g_wheel).value = deviceConfig.g
        this.view.findViewById<Wheel>(R.id.b_wheel).value = deviceConfig.b

        rProgress = deviceConfig.r
        gProgress = deviceConfig.g
        bProgress = deviceConfig.b
        wProgress = deviceConfig.w

        // Wheel values are percentages; scale them to 0..255 channel values
        currentW = (255.0 * (wProgress / 100.0)).toInt()
        currentR = (255.0 * (rProgress / 100.0)).toInt()
        currentG = (255.0 * (gProgress / 100.0)).toInt()
        currentB = (255.0 * (bProgress / 100.0)).toInt()
        // Alpha 0xff makes the colour opaque. For example, R=100, G=50 and B=0 percent scale to
        // 255, 127 and 0, which gives 0xFFFF7F00.
        currentColor = (0xff shl 24) or ((currentR shl 16) or (currentG shl 8) or currentB)
        colorDrawable.setColor(currentColor)
        this.view.findViewById<ImageView>(R.id.lampPreviewView).setBackgroundDrawable(colorDrawable)

        this.view.findViewById<Wheel>(R.id.w_wheel).setOnValueChangedListener(this)
        this.view.findViewById<Wheel>(R.id.r_wheel).setOnValueChangedListener(this)
        this.view.findViewById<Wheel>(R.id.g_wheel).setOnValueChangedListener(this)
        this.view.findViewById<Wheel>(R.id.b_wheel).setOnValueChangedListener(this)


        // The title bar views are looked up in the activity's window, as they are not part of this
        // layout.
        val contentView = activity.window.decorView
        contentView.findViewById<TextView>(R.id.navRightText).text = "保存"
        contentView.findViewById<TextView>(R.id.navTitle).text = "照明设备"
        contentView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            saveConfig()
        }

    }

    /**
     * Sends the percentages, not the 0..255 values, with isOpenTimeSet as a string and the other
     * positional arguments fixed. The server message is shown only while the activity is not
     * finishing, and errors are only printed.
     */
    private fun saveConfig() {
        AppApi.updateEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!
                , null
                , deviceConfig.isOpenTimeSet.toString()
                , null
                , null
                , null
                , null
                , 0
                , 3
                , rProgress
                , gProgress
                , bProgress
                , wProgress
                , 0
                , 0)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, error ->
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        if (activity?.isFinishing == false) {
                            ToastUtil.show(result.message)
                        }
                    }
                }


    }

    /**
     * Finds the changed wheel by comparing it with each wheel looked up again. For example, moving
     * the R wheel to 40 sets rProgress to 40 and currentR to 102. A picker that matches none
     * changes no channel, but the preview is still rebuilt.
     */
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        if (picker == view.findViewById<Wheel>(R.id.w_wheel)) {
            wProgress = newVal
            currentW = (255.0 * (newVal / 100.0)).toInt()
        } else if (picker == view.findViewById<Wheel>(R.id.r_wheel)) {
            rProgress = newVal
            currentR = (255.0 * (newVal / 100.0)).toInt()
        } else if (picker == view.findViewById<Wheel>(R.id.g_wheel)) {
            gProgress = newVal
            currentG = (255.0 * (newVal / 100.0)).toInt()
        } else if (picker == view.findViewById<Wheel>(R.id.b_wheel)) {
            bProgress = newVal
            currentB = (255.0 * (newVal / 100.0)).toInt()
        }
        currentColor = (0xff shl 24) or ((currentR shl 16) or (currentG shl 8) or currentB)
        colorDrawable.setColor(currentColor)
        // Sets the same drawable instance as the background again after its colour has changed.
        view.findViewById<ImageView>(R.id.lampPreviewView).background = colorDrawable;
    }


}
