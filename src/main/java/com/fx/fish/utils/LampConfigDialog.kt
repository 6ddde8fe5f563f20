/*
 * Full-screen dialog for editing one lamp time setting: two hour/minute wheels choose a start and
 * end time, and four seek bars set W, R, G and B levels as percentages, previewed as a color. init
 * inflates the layout, embeds both wheels and wires the bars; setData may then prefill them from
 * an existing config. Confirm formats the wheel positions as HH:mm and sends them through AppApi
 * with the raw percentages and the config id, which is null when no config was set. On success it
 * reloads the fragment's data and closes.
 */
package com.fx.fish.utils

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.lib.WheelView
import com.bigkoo.pickerview.listener.CustomListener
import com.example.shop.network.BaseResult
import com.fx.baselibrary.util.ToastUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.R
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.fragment.LampConfigFragment
import com.fx.fish.widget.PreviewDrawable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class LampConfigDialog(context: Context, userEquipmentId: String, presenter: LampConfigFragment) : SimpleDialog(context, Gravity.CENTER), SeekBar.OnSeekBarChangeListener {

    /**
     * The config being edited, set by setData; only its id is read again, on confirm.
     */
    private var config: TimeSetConfig? = null

    /**
     * Bar positions scaled to a byte for the preview; for example 50 gives (255 * 0.5).toInt() =
     * 127.
     */
    private var currentW = 0
    private var currentR = 0
    private var currentG = 0
    private var currentB = 0
    private val colorDrawable: PreviewDrawable = PreviewDrawable()
    /**
     * Opaque ARGB color built from the R, G and B values; W has no part in it.
     */
    private var currentColor = 0

    /**
     * Raw bar positions, sent unscaled to the server on confirm.
     */
    private var wProgress = 0
    private var rProgress = 0
    private var gProgress = 0
    private var bProgress = 0


    init {


        val dialogView = View.inflate(context, R.layout.lamp_config_dialog_layout, null)
        // The content must be set first, because setupTimeWheel and the findViewById calls below
        // look up views in the dialog.
        setContentView(dialogView)
        setupTimeWheel()

        findViewById<SeekBar>(R.id.WSeekBar).setOnSeekBarChangeListener(this)
        findViewById<SeekBar>(R.id.RSeekBar).setOnSeekBarChangeListener(this)
        findViewById<SeekBar>(R.id.GSeekBar).setOnSeekBarChangeListener(this)
        findViewById<SeekBar>(R.id.BSeekBar).setOnSeekBarChangeListener(this)

        findViewById<TextView>(R.id.confirm).setOnClickListener {
            // Both containers hold a picker built from the same layout, so each is searched for
            // the same options1/options2 ids, and the container decides whether begin or end is
            // read.
            val beginTimeSet = dialogView.findViewById<LinearLayout>(R.id.beginContainer)
            val endTimeSet = dialogView.findViewById<LinearLayout>(R.id.endContainer)
            // currentItem is the wheel index, which equals the hour or minute because the lists
            // start at 00.
            val beginHour = beginTimeSet.findViewById<WheelView>(R.id.options1).currentItem
            val beginMin = beginTimeSet.findViewById<WheelView>(R.id.options2).currentItem
            val endHour = endTimeSet.findViewById<WheelView>(R.id.options1).currentItem
            val endMin = endTimeSet.findViewById<WheelView>(R.id.options2).currentItem

            // For example, hour 7 and minute 5 give "07:05".
            val startTime = String.format("%02d:%02d", beginHour, beginMin)
            val endTime = String.format("%02d:%02d", endHour, endMin)
            val configName = ""

            // singleOrError makes a Single, so the BiConsumer gets exactly one of result or error;
            // an Observable that emits no item or several reaches it as an error.
            AppApi.addEquipmentTimeConfig(userEquipmentId, startTime, endTime, null, configName, config?.id, rProgress, gProgress, bProgress, wProgress)
                    .singleOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { }
                    .doAfterTerminate { }
                    .subscribe(object : BiConsumer<BaseResult<Any>, Throwable> {
                        override fun accept(result: BaseResult<Any>?, error: Throwable?) {
                            if (error != null) {
                                error.printStackTrace()
                                ToastUtil.show("保存失败")
                            } else {
                                // The result is non-null here because the error is null.
                                ToastUtil.show(result!!.message)
                                if (result.success()) {
                                    // Only a successful save reloads the list and closes the
                                    // dialog; failures just show the server message.
                                    presenter.loadData()
                                    dismiss()
                                }
                            }
                        }
                    })
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        fullScreen()
    }

    /**
     * The bar is identified by comparing it with each looked-up view. This also runs when setData
     * changes a bar's progress, so prefilled values reach the labels and the preview.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (seekBar == findViewById<SeekBar>(R.id.WSeekBar)) {
            wProgress = progress
            currentW = (255 * (progress / 100.0)).toInt()
            findViewById<TextView>(R.id.WValue).text = progress.toString()
        } else if (seekBar == findViewById<SeekBar>(R.id.RSeekBar)) {
            rProgress = progress
            currentR = (255 * (progress / 100.0)).toInt()
            findViewById<TextView>(R.id.RValue).text = progress.toString()
        } else if (seekBar == findViewById<SeekBar>(R.id.GSeekBar)) {
            gProgress = progress
            currentG = (255 * (progress / 100.0)).toInt()
            findViewById<TextView>(R.id.GValue).text = progress.toString()
        } else if (seekBar == findViewById<SeekBar>(R.id.BSeekBar)) {
            bProgress = progress
            currentB = (255 * (progress / 100.0)).toInt()
            findViewById<TextView>(R.id.BValue).text = progress.toString()
        }

        // -0x1000000 is 0xFF000000, full alpha; R=255, G=127, B=0 gives 0xFFFF7F00.
        currentColor = -0x1000000 or (currentR shl 16) or (currentG shl 8) or currentB
        colorDrawable.setColor(currentColor)
        findViewById<ImageView>(R.id.lampPreviewView).setBackgroundDrawable(colorDrawable)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * Call after construction. With null, the wheels and bars keep their current positions and a
     * save sends no id.
     */
    fun setData(config: TimeSetConfig?) {
        this.config = config
        if (config != null) {
            val beginTimeSet = findViewById<LinearLayout>(R.id.beginContainer)
            val endTimeSet = findViewById<LinearLayout>(R.id.endContainer)

            var beginHour = 0
            var beginMin = 0
            val startTime = config.startTime
            if (!startTime.isNullOrEmpty()) {
                // "08:30" yields 8 and 30, while "8:30:00" has three parts and leaves both at 0.
                val stringList = startTime.split(":")
                if (stringList.size == 2) {
                    beginHour = intValue(stringList[0])
                    beginMin = intValue(stringList[1])
                }
            }
            beginTimeSet.findViewById<WheelView>(R.id.options1).currentItem = beginHour
            beginTimeSet.findViewById<WheelView>(R.id.options2).currentItem = beginMin

            var endHour = 0
            var endMin = 0
            val endTime = config.endTime
            if (!endTime.isNullOrEmpty()) {
                val stringList = endTime.split(":")
                if (stringList.size == 2) {
                    endHour = intValue(stringList[0])
                    endMin = intValue(stringList[1])
                }
            }
            endTimeSet.findViewById<WheelView>(R.id.options1).currentItem = endHour
            endTimeSet.findViewById<WheelView>(R.id.options2).currentItem = endMin

            // Setting progress fires onProgressChanged whenever the value changes, which also
            // updates the fields sent on confirm.
            findViewById<SeekBar>(R.id.WSeekBar).progress = config.w
            findViewById<SeekBar>(R.id.RSeekBar).progress = config.r
            findViewById<SeekBar>(R.id.GSeekBar).progress = config.g
            findViewById<SeekBar>(R.id.BSeekBar).progress = config.b
        }
    }


    /**
     * Strips "%" and "℃", then parses as a double and truncates, so "30.5" gives 30; other
     * non-numeric text throws NumberFormatException.
     */
    private fun intValue(string: String?): Int {
        var value = 0
        if (!string.isNullOrEmpty()) {
            value = string.replace("%", "").replace("℃", "").toDouble().toInt()
        }
        return value
    }

    /**
     * Builds one picker per container with 24 hour and 60 minute entries, each embedded in its
     * container through setDecorView; the confirm handler later reads these wheels directly.
     */
    private fun setupTimeWheel() {

        // Zero-padded lists whose index equals the value, which lets currentItem be used as the
        // hour or minute.
        var hourList = (0..23).map { String.format("%02d", it) }.toMutableList()
        var minuteList = (0..59).map { String.format("%02d", it) }.toMutableList()

        var pickerView = getBuilder().setDecorView(findViewById<LinearLayout>(R.id.beginContainer)).build()
        pickerView.setNPicker(hourList, minuteList, null)
        pickerView.setKeyBackCancelable(false)
        pickerView.show(false)

        pickerView = getBuilder().setDecorView(findViewById<LinearLayout>(R.id.endContainer)).build()
        pickerView.setNPicker(hourList, minuteList, null)
        pickerView.setKeyBackCancelable(false)
        pickerView.show(false)

    }

    /**
     * Shared settings for both pickers: the select listener only logs, the hour and minute wheels
     * are cyclic, and transparent backgrounds let the wheels sit inside the dialog.
     */
    private fun getBuilder(): OptionsPickerView.Builder {
        return OptionsPickerView.Builder(context, object : OptionsPickerView.OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View) {
                //返回的分别是三个级别的选中位置
                Log.d(this@LampConfigDialog.javaClass.simpleName, "$options1")
            }
        }).setLayoutRes(R.layout.time_wheel_layout2, object : CustomListener {
            override fun customLayout(view: View?) {

            }
        })
                .setOutSideCancelable(false)
                .isDialog(false)
                .setTextColorOut(context.resources.getColor(R.color.appBlack))
                .setTextColorCenter(context.resources.getColor(R.color.appBlack))
                .setBackgroundId(android.R.color.transparent) //设置外部遮罩颜色
                .setBgColor(Color.TRANSPARENT)
                .setCyclic(true, true, false)
                .setContentTextSize(14)
                .isCenterLabel(true)


    }

}
