/*
 * Shows two embedded wheel pickers for the low and high alarm temperatures and returns the chosen
 * pair to the calling activity. The device id and a DeviceConfig come from the fragment arguments,
 * and the screen closes at once if either is missing. Each picker is built into its own container
 * and shown before its wheel is looked up, because the looked-up views come from the picker
 * layout. The stored limits set the starting wheel positions. Confirm turns the wheel positions
 * back into degrees and finishes with RESULT_OK.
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

class TemperatureAlarmFragment : BaseFragment(),
    BackCallback {
    /**
     * Result extra keys and the first value of each picker range; the wheel positions are offsets
     * from LOW_MIN_TEMP and HIGH_MIN_TEMP.
     */
    companion object {
        val MIN_RESULT_KEY = "min_result_key"
        val MAX_RESULT_KEY = "max_result_key"
        val LOW_MIN_TEMP = 20
        val HIGH_MIN_TEMP = 31
    }

    /**
     * Both lazy values read the arguments on first use, which happens in onViewCreated, so the
     * arguments must be set before the view is created.
     */
    private val userEquipmentId by lazy { arguments.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY) }
    private val config by lazy { arguments.getSerializable(DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY) }

    /**
     * The low range 20..28 (9 values) and the high range 31..35 (5 values) do not overlap, so any
     * confirmed minimum is below any confirmed maximum.
     */
    private val lowData = (LOW_MIN_TEMP..28).toList()
    private val highData = (HIGH_MIN_TEMP..35).toList()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.tem_alarm_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val navTitle = this.activity.window.decorView.findViewById(R.id.navTitle) as TextView
        navTitle.text = "报警温度"
        if (this.userEquipmentId.isNullOrEmpty()) {
            Log.w(this.javaClass.simpleName, "userEquipmentId is null")
            this.activity.finish()
            return
        }
        if (this.config is DeviceConfig) {
            val config = this.config as DeviceConfig
            var defaultMinValue = intValue(config.warnMinTemp)
            var defaultMaxValue = intValue(config.warnMaxTemp)

            // A stored 0 or an empty string counts as unset, and the wheel then starts at the
            // lowest value of its range.
            if (defaultMinValue == 0) {
                defaultMinValue = this.lowData.first()
            }
            if (defaultMaxValue == 0) {
                defaultMaxValue = this.highData.first()
            }

            // The same variable is reused for the second picker; each picker stays attached to the
            // container it was built into.
            var pickerView = getBuilder().setDecorView(this.view.findViewById<LinearLayout>(R.id.lowContainer)).build()
            pickerView.setKeyBackCancelable(false)
            pickerView.setPicker(lowData)
            pickerView.show(false)

            pickerView = getBuilder().setDecorView(this.view.findViewById<LinearLayout>(R.id.highContainer)).build()
            pickerView.setKeyBackCancelable(false)
            pickerView.setPicker(highData)
            pickerView.show(false)

            // Both containers hold views with the same ids, so each lookup is scoped to its
            // container to reach the right wheel.
            this.view.findViewById<LinearLayout>(R.id.lowContainer)
                    .findViewById<LinearLayout>(R.id.optionspicker)
                    .setPadding(0, this.resources.getDimensionPixelSize(R.dimen.padding15), 0, 0)

            this.view.findViewById<LinearLayout>(R.id.highContainer)
                    .findViewById<LinearLayout>(R.id.optionspicker)
                    .setPadding(0, this.resources.getDimensionPixelSize(R.dimen.padding15), 0, 0)

            // Wheel positions are offsets from the first value of each range; a stored value
            // outside the range starts at its nearer end.
            this.view.findViewById<LinearLayout>(R.id.lowContainer)
                    .findViewById<WheelView>(R.id.options1)
                    .currentItem = (defaultMinValue - this.lowData.first()).coerceIn(0, this.lowData.size - 1)

            this.view.findViewById<LinearLayout>(R.id.highContainer)
                    .findViewById<WheelView>(R.id.options1)
                    .currentItem = (defaultMaxValue - this.highData.first()).coerceIn(0, this.highData.size - 1)

            val confirmBtn = this.view.findViewById(R.id.confirmBtn) as TextView
            confirmBtn.setOnClickListener {
                // Position 3 on the low wheel gives 3 + 20 = 23; the same position on the high
                // wheel gives 3 + 31 = 34.
                val minValue = this.view.findViewById<LinearLayout>(R.id.lowContainer)
                        .findViewById<WheelView>(R.id.options1)
                        .currentItem + this.lowData.first()

                val maxValue = this.view.findViewById<LinearLayout>(R.id.highContainer)
                        .findViewById<WheelView>(R.id.options1)
                        .currentItem + this.highData.first()

                val intent = Intent()
                // Both limits are sent as strings, not ints.
                intent.putExtra(MIN_RESULT_KEY, minValue.toString())
                intent.putExtra(MAX_RESULT_KEY, maxValue.toString())
                this.activity.setResult(Activity.RESULT_OK, intent)
                this.activity.finish()
            }

        } else {
            Log.w(this.javaClass.simpleName, "deviceConfig is null")
            this.activity.finish()
            return
        }
    }

    // Parses a decimal string into whole degrees; null or empty gives 0
    private fun intValue(string: String?): Int {
        // A value such as "25.9" truncates to 25; text that is not a number throws
        // NumberFormatException.
        return if (string.isNullOrEmpty()) 0 else string!!.toDouble().toInt()
    }

    /**
     * The select listener only logs, because the values are read from the wheels when confirm is
     * pressed; tapping outside cannot cancel, and the picker is embedded rather than shown as a
     * dialog.
     */
    private fun getBuilder(): OptionsPickerView.Builder {
        return OptionsPickerView.Builder(this.context,
                OptionsPickerView.OnOptionsSelectListener { options1, _, _, _ ->
                    Log.d(TemperatureAlarmFragment::class.simpleName, "" + (options1))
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
