/*
 * Shows a device alarm screen, made of a styled block of alarm text and a stacked bar chart filled
 * with random sample values. onViewCreated sets the host activity's title, fills the alarm text
 * from getAlarmInfoString, and then calls setUpChart before setData, so the axes, formatter and
 * legend are set before any data arrives. Each chart method looks the chart up again through
 * requireView(), so all of them can run only after the view exists. setData either replaces the
 * values of the chart's first data set or builds a new one, and then redraws the chart.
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
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

class DeviceErrorFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.device_error_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The navigation title lives in the activity's layout, not the fragment's, so it is found
        // through the window's decor view.
        val decorView: View = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "设备异常"
        // The alarm text is built from fixed literal values passed straight into
        // getAlarmInfoString.
        requireView().findViewById<TextView>(R.id.alarmInfoView)
                .text = getAlarmInfoString("森森水泵6666", "2017-3-30 12:23", "在通电，工作条件状态下未正常运转，疑似损坏。", "温度计坏了", "在线购买享受九折优惠")
        setUpChart()
        setData()
    }

    private fun setUpChart() {
        // 显示在柱状图上最多显示数据个数
        requireView().findViewById<BarChart>(R.id.mChart).setMaxVisibleValueCount(40)
        // 扩展缩放
        requireView().findViewById<BarChart>(R.id.mChart).setPinchZoom(false)
        // 内部背景更改
        requireView().findViewById<BarChart>(R.id.mChart).setDrawGridBackground(true)
        // 不绘制柱状图阴影
        requireView().findViewById<BarChart>(R.id.mChart).setDrawBarShadow(false)
        // 数值不显示在柱状图上方
        requireView().findViewById<BarChart>(R.id.mChart).setDrawValueAboveBar(false)
        // 高亮显示
        requireView().findViewById<BarChart>(R.id.mChart).setHighlightFullBarEnabled(false)

        // 修改y轴
        val leftAxis = requireView().findViewById<BarChart>(R.id.mChart).axisLeft
        // 显示最顶端的yAXlabel
        leftAxis.setDrawTopYLabelEntry(true)
        // y轴最小值
        leftAxis.axisMinimum = 0f

        // The right axis also starts at zero, so both Y scales line up at the baseline.
        val rightAxis = requireView().findViewById<BarChart>(R.id.mChart).axisRight
        rightAxis.axisMinimum = 0f
        // 启用右侧Y轴
        rightAxis.isEnabled = true

        val xLabels = requireView().findViewById<BarChart>(R.id.mChart).xAxis
        // 显示位置
        xLabels.setPosition(XAxis.XAxisPosition.BOTTOM)
        // X values are bar indexes, shifted by 20 for the label. For example, bar 0 shows "20"
        // plus the suffix and bar 4 shows "24" plus the suffix.
        xLabels.valueFormatter = IAxisValueFormatter { value, axis -> (value.toInt() + 20).toString() + "日" }
        val l = requireView().findViewById<BarChart>(R.id.mChart).legend
        l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER)
        l.formSize = 8f
        l.formToTextSpace = 4f
        l.xEntrySpace = 6f
    }

    fun setData() {
        val yVals1 = ArrayList<BarEntry>()

        // Makes five bars at x = 0 to 4. Each bar has two stacked segments, and each segment is a
        // random value in [1, 6), because Math.random() returns [0, 1), which is scaled by 5 and
        // shifted by 1.
        for (i in 0..4) {
            val mult = 5
            val val1 = (Math.random() * mult).toFloat() + 1
            val val2 = (Math.random() * mult).toFloat() + 1

            yVals1.add(BarEntry(i.toFloat(),
                    floatArrayOf(val1, val2)))

        }


        val set1: BarDataSet

        // Reuses the existing first data set when the chart already holds data. The cast assumes
        // that set is a BarDataSet.
        if (requireView().findViewById<BarChart>(R.id.mChart).data != null && requireView().findViewById<BarChart>(R.id.mChart).data.dataSetCount > 0) {

            set1 = requireView().findViewById<BarChart>(R.id.mChart).data.getDataSetByIndex(0) as BarDataSet


            set1.values = yVals1

            // Both notifications are needed after swapping values: the data recomputes its bounds
            // and the chart recomputes its layout.
            requireView().findViewById<BarChart>(R.id.mChart).data.notifyDataChanged()
            requireView().findViewById<BarChart>(R.id.mChart).notifyDataSetChanged()

        } else {
            set1 = BarDataSet(yVals1, " ")

            // The two colors apply to the two stack segments in order, and stackLabels names those
            // same segments in the legend.
            set1.setColors(mutableListOf(0xfff26b2a.toInt(), 0xff5393ce.toInt()))
            set1.stackLabels = arrayOf("工作时间", "室内平均温度")


            val dataSets = ArrayList<IBarDataSet>()
            dataSets.add(set1)

            val data = BarData(dataSets)
            data.setValueTextColor(Color.WHITE)

            requireView().findViewById<BarChart>(R.id.mChart).setData(data)
        }

        // Pads the X range so the first and last bars are not cut in half at the chart edges.
        requireView().findViewById<BarChart>(R.id.mChart).setFitBars(true)
        requireView().findViewById<BarChart>(R.id.mChart).invalidate() // refresh

    }

    /**
     * Builds four lines, each a bold label followed by its value sized to 13dp converted to
     * pixels, then a final colored offer line with no trailing newline. Each value goes through a
     * span helper before it is appended, so the builder keeps the spans when it is set on a
     * TextView.
     */
    fun getAlarmInfoString(deviceName: String, time: String, info: String, estimate: String, offer: String): CharSequence {
        val fontSize = DensityUtil.dip2px(13f)

        val ssb = SpannableStringBuilder()
        val typeTitle = SpannableUtil.getBoldSpan("设备 : ", 0)
        ssb.append(typeTitle)
        val typeContent = SpannableUtil.getAbsoluteSizeSpan(deviceName, fontSize)
        ssb.append(typeContent).append("\n")

        val timeTitle = SpannableUtil.getBoldSpan("时间 : ", 0)
        ssb.append(timeTitle)
        val timeContent = SpannableUtil.getAbsoluteSizeSpan(time, fontSize)
        ssb.append(timeContent).append("\n")

        val infoTitle = SpannableUtil.getBoldSpan("故障详情 : ", 0)
        ssb.append(infoTitle)
        val infoContent = SpannableUtil.getAbsoluteSizeSpan(info, fontSize)
        ssb.append(infoContent).append("\n")

        val estimateTitle = SpannableUtil.getBoldSpan("异常原因预估 : ", 0)
        ssb.append(estimateTitle)
        val estimateContent = SpannableUtil.getAbsoluteSizeSpan(estimate, fontSize)
        ssb.append(estimateContent).append("\n")

        val offerContent = SpannableUtil.getColorSpan(offer, Color.parseColor("#fc3a3f"))
        ssb.append(offerContent)

        return ssb
    }
}
