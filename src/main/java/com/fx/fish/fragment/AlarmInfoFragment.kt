/*
 * Shows one fault alarm as styled text that names the device, the time and the fault detail, and
 * ends with a purchase offer. onViewCreated sets the title bar text and fills alarmInfoView with
 * fixed sample values.
 */
package com.fx.fish.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.SpannableUtil
import com.fx.fish.R
import kotlinx.android.synthetic.main.alarm_info_layout.*

/**
 *  @description :故障报警
 */
class AlarmInfoFragment : BaseFragment(){
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.alarm_info_layout,container,false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "故障报警"

        alarmInfoView.text = getAlarmInfoString("森森水泵1","2017-3-30 12:23",
                "在通电，工作条件状态下未正常运转，疑似损坏。",
                "在线购买享受九折优惠")
    }

    // Builds the text in order: each label in bold, then its value at a fixed 13dp size converted
    // to pixels, with a newline after each line, and the offer last in red with no trailing
    // newline.
    fun getAlarmInfoString(deviceName: String,time: String,info: String,offer: String): CharSequence{
        val fontSize = DensityUtil.dip2px(13f)
        return SpannableStringBuilder().run {
            append(SpannableUtil.getBoldSpan("设备 : ",0))
           var str = SpannableUtil.getAbsoluteSizeSpan(deviceName,fontSize)
            append(str).append("\n")
            append(SpannableUtil.getBoldSpan("时间 : ",0))
            str = SpannableUtil.getAbsoluteSizeSpan(time,fontSize)
            append(str).append("\n")
            append(SpannableUtil.getBoldSpan("故障详情 : ",0))
            str = SpannableUtil.getAbsoluteSizeSpan(info,fontSize)
            append(str).append("\n")
            append(SpannableUtil.getColorSpan(offer, Color.parseColor("#fc3a3f")))
            // run returns its last expression, so the builder itself is returned as the
            // CharSequence.
            this
        }
    }
}
