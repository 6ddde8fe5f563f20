/*
 * Lists timed settings for one user's device, either a pump (power percentage) or a heater
 * (temperature), and lets the user add, edit or delete them. onViewCreated picks the title and
 * value suffix from the device-type argument, then loadData fetches the settings, fills the shared
 * adapter and wires the delete, add and item-click handlers. showTimeConfig builds a dialog with
 * begin and end hour/minute wheels, a weekday row and a seek bar whose progress is offset by the
 * device's minimum value. Confirming the dialog submits the setting and, on success, calls
 * loadData again. suffix and deviceType are set or read before loadData and the dialog use them.
 */
package com.fx.fish.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.lib.WheelView
import com.bigkoo.pickerview.listener.CustomListener
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo
import com.fx.baselibrary.util.ToastUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.baselibrary.widget.flowlayout.FlowLayout
import com.fx.fish.R
import com.fx.fish.adapter.SwitchControlAdapter
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Needs arguments holding DEVICE_TYPE and DeviceHomeFragment.DEVICE_USER_ID_KEY. Both are read
 * lazily on first use, so the arguments must be set before the view is created.
 */
class SwitchControlListFragment : BaseFragment() {
    companion object{
        /**
         * Argument key for the device type. Its value is compared against PUMP and HEATER.
         */
        val DEVICE_TYPE="device_type";
        val PUMP="pump";
        val HEATER="heater";

        /**
         * Pump power range 40..100 in steps of 10. The seek bar max becomes 60, and its labels are
         * 40, 50 … 100, seven in all.
         */
        private val MIN_POWER = 40;
        private val MAX_POWER = 100;
        private val POWER_STEP = 10;
        /**
         * Heater range 20..35. The seek bar max becomes 15, with one label per degree, sixteen in
         * all.
         */
        private val MIN_TEMP = 20;
        private val MAX_TEMP = 35;
    }
    /**
     * Holds the list from the latest fetch and is replaced on every loadData.
     */
    private var configList:List<TimeSetConfig>?=null
    /**
     * Created once with the fragment context and reused across reloads; loadData clears it before
     * refilling.
     */
    val mAdapter by lazy { SwitchControlAdapter(context) }
    internal val userEquipmentId by lazy { arguments.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY) }
    /**
     * Set in onViewCreated before loadData runs, then copied into the adapter on each load.
     */
    private var suffix="";
    private val deviceType by lazy { arguments.getString(DEVICE_TYPE) }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.switch_control_list_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // navTitle is looked up through the activity's decor view, not the fragment's own view.
        activity.window.decorView.apply {
            if(deviceType== PUMP){
                findViewById<TextView>(R.id.navTitle).text="水泵变频设置"
                suffix="%"
            }else if(deviceType== HEATER){
                findViewById<TextView>(R.id.navTitle).text="生态设置"
                suffix="℃"
            }else{
                // An unrecognised type finishes the activity and returns early, so loadData is
                // never reached.
                activity.finish()
                ToastUtil.show("未知的设备类型")
                return@onViewCreated
            }
        }
        // Without a user equipment id there is nothing to query, so the activity is closed.
        if(userEquipmentId.isNullOrEmpty()){
            Log.w(javaClass.simpleName,"userEquipmentId  is null")
            activity.finish()
        }else{
            loadData()
        }


    }

    /**
     * Fetches the settings and rebuilds the list. singleOrError routes a stream that does not emit
     * exactly one item into the error branch. Errors are only printed. Every call reassigns the
     * adapter and all listeners, so repeated calls after a save simply overwrite them.
     */
    internal fun loadData() {
        AppApi
            .getUserEquipmentTimeConfig(userEquipmentId)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, error ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    // Skips the update if the fragment is detached, the activity is finishing, or
                    // the response has no data.
                    if(activity==null || activity.isFinishing || result==null || result.data==null) return@subscribe
                    configList=  result.data!!.dataInfo
                    view.findViewById<ListView>(R.id.mListView).adapter=mAdapter
                    mAdapter.clear()
                    mAdapter.suffix = suffix
                    mAdapter.addAll(configList as List<TimeSetConfig>)
                    // The listener receives the adapter position of the tapped delete control.
                    mAdapter.setonDeleteClickListener {

                        val needRemoveItem = mAdapter.getItem(it)

                        // An item without an id has not been stored on the server yet, so only a
                        // toast is shown.
                        if(needRemoveItem?.id != null){
                            // The loading indicator appears on subscribe and is hidden in the
                            // callback on both paths. On success the item is removed from the
                            // adapter alone, with no reload.
                            AppApi
                                .delEquipmentTimeConfig(needRemoveItem.id!!)
                                .singleOrError()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { showLoading(false) }
                                .subscribe { result, error ->

                                    hideLoading()

                                    if (error != null) {
                                        error.printStackTrace()
                                    } else {
                                        if(activity==null || activity.isFinishing) return@subscribe
                                        ToastUtil.show(result.message)
                                        if(result.success()){
                                            mAdapter.remove(needRemoveItem)
                                        }
                                    }

                                }
                        }else{
                            ToastUtil.show("尚未成功保存的数据")
                        }

                    }

                    // A blank TimeSetConfig has a null id, so saving it sends no id with the
                    // request.
                    view.findViewById<TextView>(R.id.addControl).setOnClickListener {
                        showTimeConfig(TimeSetConfig())
                    }

                    // Tapping a row opens the same dialog pre-filled with that row's setting.
                    view.findViewById<ListView>(R.id.mListView).setOnItemClickListener { _, _, position, _ ->
                        val item = mAdapter.getItem(position)
                        showTimeConfig(item)
                    }

                }
            }
    }

    /**
     * Builds and shows the edit dialog for one setting. The wheels and the seek bar are filled
     * from config, and confirm posts the chosen values.
     */
    internal fun showTimeConfig(config: TimeSetConfig) {
        val dialog=SimpleDialog(context, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
        val dialogView=View.inflate(context,R.layout.switch_control_dialog,null)
        var defaultConfigName= mAdapter.getPosition(config);
        if(defaultConfigName==-1) defaultConfigName=mAdapter.count+1 else defaultConfigName +=1
        dialogView.findViewById<TextView>(R.id.configNameView).text = ""


        // Must run before the WheelView lookups below, because options1 and options2 exist only
        // after the pickers are inflated into the two frames.
        setupTimeWheel(dialogView)

        setupDialogWeeks(dialogView)

        var beginHour=0
        var beginMin=0
        val beginTimeSet = dialogView.findViewById<FrameLayout>(R.id.beginTimeSet)
        val endTimeSet = dialogView.findViewById<FrameLayout>(R.id.endTimeSet)
        // startTime is parsed as "HH:mm". For example, "07:30" sets hour 7 and minute 30. A value
        // that does not split into exactly two parts leaves 0 and 0. The wheel index equals the
        // value because the items start at 00.
        if(config?.startTime != null && !config?.startTime?.isEmpty()!!){
            val stringList = config?.startTime!!.split(":");
            if(stringList?.size==2){
                beginHour=stringList?.get(0).intValue()
                beginMin=stringList?.get(1).intValue()
            }
        }
        beginTimeSet.findViewById<WheelView>(R.id.options1).currentItem=beginHour
        beginTimeSet.findViewById<WheelView>(R.id.options2).currentItem=beginMin

        var endHour  = 0;
        var endMin = 0;

        // Same parsing for endTime, feeding the end wheels.
        if(config?.endTime != null && !config?.endTime?.isEmpty()!!){
            val stringList = config?.endTime!!.split(":");
            if(stringList?.size==2){
                endHour=stringList?.get(0).intValue()
                endMin=stringList?.get(1).intValue()
            }
        }
        endTimeSet.findViewById<WheelView>(R.id.options1).currentItem=endHour
        endTimeSet.findViewById<WheelView>(R.id.options2).currentItem=endMin

        // minValue is the offset between seek bar progress and the real value. It stays 0 if the
        // type matches neither constant.
        var minValue=0;
        var tempNum=config.tempNum.intValue();
        if(TextUtils.equals(deviceType,PUMP)){
            minValue= MIN_POWER
            setupPowerDialogSeekBar(dialogView)
        }else if(TextUtils.equals(deviceType,HEATER)){
            minValue= MIN_TEMP
            setupTempDialogSeekBar(dialogView)
        }
        // The stored value is turned back into progress. For example, a pump value "70%" parses to
        // 70, giving progress 30. A new config has an empty tempNum, which parses to 0 and leaves
        // progress at 0.
        dialogView.findViewById<SeekBar>(R.id.seekBar).progress =if(tempNum>=minValue) tempNum-minValue else tempNum;

        dialogView.findViewById<TextView>(R.id.cancelBtn).setOnClickListener {
            dialog.dismiss()
        }

        // The wheels are read afresh at confirm time rather than through the picker's selection
        // callback.
        dialogView.findViewById<TextView>(R.id.confirmBtn).setOnClickListener {
            val beginTimeSet = dialogView.findViewById<FrameLayout>(R.id.beginTimeSet)
            val endTimeSet = dialogView.findViewById<FrameLayout>(R.id.endTimeSet)
            val beginHourIndex = beginTimeSet.findViewById<WheelView>(R.id.options1).currentItem
            val beginMinIndex = beginTimeSet.findViewById<WheelView>(R.id.options2).currentItem
            val endHourIndex = endTimeSet.findViewById<WheelView>(R.id.options1).currentItem
            val endMinIndex = endTimeSet.findViewById<WheelView>(R.id.options2).currentItem

            // Indices are zero-padded to match the "HH:mm" form parsed above. For example, hour 7
            // and minute 5 become "07:05".
            val startTime = String.format("%02d:%02d", beginHourIndex, beginMinIndex);
            val endTime = String.format("%02d:%02d", endHourIndex, endMinIndex);

            // Adds the offset back. For example, progress 30 on a pump sends "70"; progress 5 on a
            // heater sends "25".
            val progress = "" + (dialogView.findViewById<SeekBar>(R.id.seekBar).progress + minValue)

            val configName=""
            // Sends config's id, which is null for settings created by the add button. The loading
            // indicator is hidden after either outcome. On failure the dialog stays open so the
            // values can be submitted again.
            AppApi
                .addEquipmentTimeConfig(
                    userEquipmentId,
                    startTime,
                    endTime,
                    progress,
                    configName,
                    config?.id)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { hideLoading() }
                .subscribe { result, error ->
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        if(activity == null || activity.isFinishing) return@subscribe
                        ToastUtil.show((result.message))
                        if(result.success()){
                            loadData()
                            dialog.dismiss()
                        }
                    }
                }

        }
        dialog.setContentView(dialogView);
        dialog.fullScreen()
        dialog.show()
    }

    /**
     * Null or empty input gives 0. Otherwise % and ℃ are stripped and the text is parsed as a
     * double, then truncated: "72.5℃" gives 72. Text that is not numeric throws
     * NumberFormatException.
     */
    private fun String?.intValue():Int {
        if(this==null || this.isEmpty()) return 0;
        return this.replace("%","").replace("℃","").toDouble().toInt();
    }

    /**
     * Embeds two non-dialog pickers, for begin and end, directly into their frames. Each has an
     * hour wheel from 00 to 23 and a minute wheel from 00 to 59. Both share the same item lists.
     */
    private fun setupTimeWheel(dialogView: View) {
        //时间选择器
        val lHourItems = ArrayList<String>();
        (0..23).map {
            lHourItems.add(String.format("%02d", it))
        }
        val lMinuteItems = ArrayList<String>();
        (0..59).map {
            lMinuteItems.add(String.format("%02d", it))
        }
        var pickerView = getBuilder()
            .setDecorView(dialogView.findViewById<FrameLayout>(R.id.beginTimeSet))
            .build<Any>()
        pickerView.setNPicker(lHourItems, lMinuteItems, null)
        //设置按下返回时dialog不消失
        pickerView.setKeyBackCancelable(false)
        pickerView.show(false)

        // The picker's options container exists only after show, so its background is cleared
        // afterwards.
        dialogView.findViewById<FrameLayout>(R.id.beginTimeSet).findViewById<LinearLayout>(R.id.optionspicker).setBackgroundColor(Color.TRANSPARENT)

        //总共两个dataView
        pickerView = getBuilder()
            .setDecorView(dialogView.findViewById<FrameLayout>(R.id.endTimeSet))
            .build<Any>()
        pickerView.setNPicker(lHourItems, lMinuteItems, null)
        //设置按下返回时dialog不消失
        pickerView.setKeyBackCancelable(false)
        pickerView.show(false)

        dialogView.findViewById<FrameLayout>(R.id.endTimeSet).findViewById<LinearLayout>(R.id.optionspicker).setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * The label shows MIN_TEMP + progress as the bar moves. The sixteen labels share the row width
     * through equal weights.
     */
    private fun setupTempDialogSeekBar(dialogView: View) {
        dialogView.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                dialogView.findViewById<TextView>(R.id.switchSelectedTemperatureView).text = getString(R.string.selected_temperature,(MIN_TEMP + progress))
            }
        })
        dialogView.findViewById<SeekBar>(R.id.seekBar).max=MAX_TEMP - MIN_TEMP;
        //温度值
        for(i in MIN_TEMP..MAX_TEMP){
            val valueView = TextView(context)
            valueView.text=""+i
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP,11f)
            valueView.setTextColor(Color.WHITE)
            valueView.gravity=Gravity.CENTER
            valueView.layoutParams=LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)
            dialogView.findViewById<LinearLayout>(R.id.seekText).addView(valueView)
        }
        // The bar is stretched to screen width with 24dp side padding.
        val padding = DensityUtil.dip2px(24f)
        dialogView.findViewById<SeekBar>(R.id.seekBar).layoutParams.width=ScreenInfo.getInstance().screenWidth
        dialogView.findViewById<SeekBar>(R.id.seekBar).setPadding(padding, 0,  padding,0)
    }
    /**
     * Same layout as the temperature bar, but the label reads MIN_POWER + progress.
     */
    private fun setupPowerDialogSeekBar(dialogView: View) {
        dialogView.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                dialogView.findViewById<TextView>(R.id.switchSelectedTemperatureView).text = getString(R.string.selected_power,(MIN_POWER + progress))
            }
        })
        dialogView.findViewById<SeekBar>(R.id.seekBar).max=MAX_POWER - MIN_POWER;

        //值间隔10
        for(i in MIN_POWER..MAX_POWER step POWER_STEP){
            val valueView = TextView(context)
            valueView.text=""+i+"%"
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP,11f)
            valueView.setTextColor(Color.WHITE)
            valueView.gravity=Gravity.CENTER
            valueView.layoutParams=LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)
            dialogView.findViewById<LinearLayout>(R.id.seekText).addView(valueView)
        }
        // Uses 28dp side padding instead of the temperature bar's 24dp.
        val padding = DensityUtil.dip2px(28f)
        dialogView.findViewById<SeekBar>(R.id.seekBar).layoutParams.width=ScreenInfo.getInstance().screenWidth
        dialogView.findViewById<SeekBar>(R.id.seekBar).setPadding(padding, 0,  padding,0)
    }

    /**
     * Adds eight weekday options to flowContainer with single selection. The selected view is kept
     * as the container's tag.
     */
    private fun setupDialogWeeks(dialogView: View) {
        val weeks = listOf<String>("每天","周一","周二","周三","周四","周五","周六","周日")
        weeks.forEach { week ->
            val weekView = TextView(context)

            weekView.text = week

            // Each option is one sixth of the screen width minus 56dp, so a full row holds six and
            // the remaining two wrap.
            val allWidth = ScreenInfo.getInstance().getScreenWidth() - DensityUtil.dip2px(24f + 32f)

            weekView.gravity=Gravity.CENTER;

            weekView.setTextColor(resources.getColorStateList(R.color.week_color_selector))
            weekView.setTextSize(TypedValue.COMPLEX_UNIT_SP,13f)
            val layoutParams = FlowLayout.LayoutParams(allWidth / 6, DensityUtil.dip2px(20f))
            val hspaces = DensityUtil.dip2px(2.33f)
            val vspaces = DensityUtil.dip2px(7f)
            layoutParams.setMargins(hspaces, 0, hspaces, vspaces)
            weekView.layoutParams=layoutParams
            weekView.setBackgroundResource(R.drawable.week_bg)

            // Clicking clears the previously tagged view, then tags and selects the clicked one.
            weekView.setOnClickListener {
                val tag = dialogView.findViewById<FlowLayout>(R.id.flowContainer).getTag() as View
                tag.isSelected =false
                dialogView.findViewById<FlowLayout>(R.id.flowContainer).setTag(it)
                it.setSelected(true)
            }
            // The tag is null only before the first option is added, so the first option starts
            // selected.
            if(dialogView.findViewById<FlowLayout>(R.id.flowContainer).getTag() ==null){
                dialogView.findViewById<FlowLayout>(R.id.flowContainer).setTag(weekView)
                weekView.isSelected=true
            }
            dialogView.findViewById<FlowLayout>(R.id.flowContainer).addView(weekView)
        }
    }


    /**
     * Shared configuration for both time pickers. The select listener only logs, because values
     * are read from the wheels directly. setCyclic(true, true, false) makes the hour and minute
     * wheels wrap around, but not the unused third wheel.
     */
    private fun getBuilder() :OptionsPickerView.Builder {
        return OptionsPickerView.Builder(context, OptionsPickerView.OnOptionsSelectListener { options1, options2, options3, v ->
            Log.d(TemperatureAlarmFragment::class.simpleName, "" + options1)
        })
            .setLayoutRes(R.layout.time_wheel_layout, CustomListener {

            })
            .setOutSideCancelable(false)
            .isDialog(false)
            .setTextColorOut(Color.parseColor("#dad8d8"))
            .setTextColorCenter(Color.parseColor("#dad8d8"))
            .setBackgroundId(android.R.color.transparent)
            .setBgColor(Color.TRANSPARENT)
            .setCyclic(true, true, false)
            .setContentTextSize(14).isCenterLabel(true)
    }
}
