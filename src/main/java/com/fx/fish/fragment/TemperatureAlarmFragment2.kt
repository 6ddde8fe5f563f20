/*
 * Shows one embedded wheel for a set temperature between 20 and 35 and returns the chosen value to
 * the calling activity. The device id and a DeviceConfig come from the fragment arguments, and the
 * screen closes if either is missing. The picker is built into the container and shown first. The
 * stored tempSet is then mapped to a wheel position through getIndex. Confirm sends the chosen
 * degrees as an int under RESULT_KEY with RESULT_OK.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.lib.WheelView
import com.bigkoo.pickerview.listener.CustomListener
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.BackCallback
import com.fx.fish.R
import com.fx.fish.entity.DeviceConfig

class TemperatureAlarmFragment2 : BaseFragment(),
    BackCallback {
    companion object {
        /**
         * Sixteen values from 20 to 35, shared by every instance; a wheel position is the
         * temperature minus 20.
         */
        val data = (20..35).toList()
        val RESULT_KEY = "result_key"
    }

    private val userEquipmentId by lazy { arguments.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY) }
    private val config by lazy { arguments.getSerializable(DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.tem_alarm_layout2, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val navTitle = this.activity.window.decorView.findViewById(R.id.navTitle) as TextView
        navTitle.text = "温度设置"
        if (this.userEquipmentId.isNullOrEmpty()) {
            Log.w(this.javaClass.simpleName, "userEquipmentId is null")
            this.activity.finish()
            return
        }
        if (this.config is DeviceConfig) {
            val config = this.config as DeviceConfig
            // A stored 0 or an empty string counts as unset, and the wheel then starts at 20;
            // "26.0" becomes 26 and later position 6.
            var value = intValue(config.tempSet)
            if (value == 0) {
                value = data.first()
            }

            // The container, optionspicker and options1 lookups below only find their views after
            // the picker layout has been built into the container.
            val pickerView = getBuilder().setDecorView(this.view.findViewById<LinearLayout>(R.id.container)).build()
            pickerView.setKeyBackCancelable(false)
            pickerView.setPicker(data)
            pickerView.show(false)

            this.view.findViewById<LinearLayout>(R.id.container)
                    .findViewById<LinearLayout>(R.id.optionspicker)
                    .setPadding(0, this.resources.getDimensionPixelSize(R.dimen.padding15), 0, 0)

            this.view.findViewById<LinearLayout>(R.id.container)
                    .findViewById<WheelView>(R.id.options1)
                    .currentItem = getIndex(value)

            val confirmBtn = this.view.findViewById(R.id.confirmBtn) as TextView
            confirmBtn.setOnClickListener {
                // The wheel position is an offset from the first value: position 5 gives 20 + 5 = 25.
                val temperature = data.first() + this.view.findViewById<LinearLayout>(R.id.container)
                        .findViewById<WheelView>(R.id.options1)
                        .currentItem

                val intent = Intent()
                // The temperature goes in as an Int extra, so the caller must read it as an int,
                // unlike the string results of TemperatureAlarmFragment.
                intent.putExtra(RESULT_KEY, temperature)
                this.activity.setResult(Activity.RESULT_OK, intent)
                this.activity.finish()
            }

        } else {
            Log.w(this.javaClass.simpleName, "deviceConfig is null")
            this.activity.finish()
            return
        }
    }

    // Maps a temperature to its wheel position, clamped to the data range
    private fun getIndex(temp: Int): Int {
        // 40 gives 20, clamped to 15 (which is 35); 18 gives -2, clamped to 0 (which is 20).
        var index = temp - data.first()
        if (index < 0) {
            index = 0
        } else if (index >= data.size) {
            index = data.size - 1
        }
        return index
    }

    // Parses a decimal string into whole degrees; null or empty gives 0
    private fun intValue(string: String?): Int {
        // Fractions are truncated, so "26.7" gives 26; text that is not a number throws
        // NumberFormatException.
        return if (string.isNullOrEmpty()) 0 else string!!.toDouble().toInt()
    }

    private fun getBuilder(): OptionsPickerView.Builder {
        // The select listener only logs, because the chosen value is read from the wheel on
        // confirm; outside taps cannot cancel, and the picker is embedded rather than shown as a
        // dialog.
        return OptionsPickerView.Builder(this.context,
                OptionsPickerView.OnOptionsSelectListener { options1, _, _, _ ->
                    Log.d(TemperatureAlarmFragment2::class.simpleName, "" + (options1))
                }).setLayoutRes(R.layout.wheel_layout, CustomListener() {})
                .setOutSideCancelable(false)
                .isDialog(false)
                .isCenterLabel(true).setLabels("℃      ", "", "")
    }

    /**
     * Finishes without calling setResult, so the caller gets RESULT_CANCELED; returning true marks
     * the back press as handled.
     */
    override fun onBackPressed(): Boolean {
        this.activity.finish()
        return true
    }
}
