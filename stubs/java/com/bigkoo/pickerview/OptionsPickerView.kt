// Stand-in for Android-PickerView 3.2.7 (not served by Maven Central): only the members this app calls, written from its callers.
package com.bigkoo.pickerview

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.lib.WheelView
import com.bigkoo.pickerview.listener.CustomListener
import hlw.zhiyuyun.com.R

/**
 * Up to three independent wheels (ids options1..options3 inside the LinearLayout optionspicker of
 * the layout given to setLayoutRes). Shown inside the Builder's decor view when one is set and
 * isDialog is false, otherwise in a Dialog. A view tagged "submit" in the layout reports the wheels'
 * current items to the OnOptionsSelectListener and dismisses; one tagged "cancel" dismisses.
 * returnData() reports the current items too.
 */
class OptionsPickerView<T> private constructor(private val builder: Builder) {

    /** Kotlin, as it is nested in this Kotlin class; v is the clicked view (or the picker's content). */
    fun interface OnOptionsSelectListener {
        fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View)
    }

    class Builder(context: Context?, internal val listener: OnOptionsSelectListener?) {
        internal val context: Context = requireNotNull(context) { "OptionsPickerView.Builder needs a Context" }
        internal var layoutRes = 0
        internal var customListener: CustomListener? = null
        internal var outSideCancelable = true
        internal var isDialog = false
        internal var textColorOut = 0xffa8a8a8.toInt()
        internal var textColorCenter = 0xff2a2a2a.toInt()
        internal var backgroundId = -1
        internal var bgColor = 0
        internal val cyclic = booleanArrayOf(false, false, false)
        internal var contentTextSize = 18
        internal var centerLabel = true
        internal val labels = arrayOfNulls<String>(3)
        internal var decorView: ViewGroup? = null

        fun setLayoutRes(res: Int, listener: CustomListener?): Builder = apply { layoutRes = res; customListener = listener }
        fun setOutSideCancelable(cancelable: Boolean): Builder = apply { outSideCancelable = cancelable }
        fun isDialog(dialog: Boolean): Builder = apply { isDialog = dialog }
        fun setTextColorOut(color: Int): Builder = apply { textColorOut = color }
        fun setTextColorCenter(color: Int): Builder = apply { textColorCenter = color }
        /** Colour of the area around the picker when shown in a decor view (like the real library, the value is used as a colour). */
        fun setBackgroundId(id: Int): Builder = apply { backgroundId = id }
        /** Background of the wheels' row; 0 means the default white. */
        fun setBgColor(color: Int): Builder = apply { bgColor = color }
        fun setCyclic(c1: Boolean, c2: Boolean, c3: Boolean): Builder = apply { cyclic[0] = c1; cyclic[1] = c2; cyclic[2] = c3 }
        /** In dp. */
        fun setContentTextSize(size: Int): Builder = apply { contentTextSize = size }
        fun isCenterLabel(center: Boolean): Builder = apply { centerLabel = center }
        fun setLabels(l1: String?, l2: String?, l3: String?): Builder = apply { labels[0] = l1; labels[1] = l2; labels[2] = l3 }
        fun setDecorView(view: ViewGroup?): Builder = apply { decorView = view }

        fun build(): OptionsPickerView<Any?> = OptionsPickerView(this)

        @JvmName("buildTyped")
        fun <T> build(): OptionsPickerView<T> = OptionsPickerView(this)
    }

    private val context = builder.context
    private val inDecor = !builder.isDialog && builder.decorView != null
    /** The dimmed area filling the decor view; holds contentContainer at its bottom. */
    private val rootView = FrameLayout(context)
    private val contentContainer = FrameLayout(context)
    private val wheels: List<WheelView?>
    private var dialog: Dialog? = null
    private var keyBackCancelable = true
    var isShowing = false
        private set

    init {
        val content = if (builder.layoutRes != 0) {
            LayoutInflater.from(context).inflate(builder.layoutRes, contentContainer)
        } else {
            defaultLayout()
        }
        builder.customListener?.customLayout(content)
        content.findViewById<View>(R.id.optionspicker)?.setBackgroundColor(if (builder.bgColor == 0) Color.WHITE else builder.bgColor)
        wheels = listOf(R.id.options1, R.id.options2, R.id.options3).map { content.findViewById<View>(it) as? WheelView }
        wheels.forEachIndexed { i, wheel ->
            wheel?.apply {
                textColorOut = builder.textColorOut
                textColorCenter = builder.textColorCenter
                textSize = builder.contentTextSize * resources.displayMetrics.density
                isCenterLabel = builder.centerLabel
                label = builder.labels[i]
                isCyclic = builder.cyclic[i]
            }
        }
        content.findViewWithTag<View>("submit")?.setOnClickListener { returnData(it); dismiss() }
        content.findViewWithTag<View>("cancel")?.setOnClickListener { dismiss() }

        rootView.setBackgroundColor(if (builder.backgroundId == -1) 0x60000000 else builder.backgroundId)
        rootView.setOnClickListener { if (builder.outSideCancelable) dismiss() }
        contentContainer.isClickable = true
        rootView.isFocusableInTouchMode = true
        rootView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && keyBackCancelable) {
                if (event.action == KeyEvent.ACTION_UP) dismiss()
                true
            } else false
        }
        if (inDecor) {
            rootView.addView(contentContainer, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
    }

    /** Cancel and submit buttons over the three wheels, for a Builder without setLayoutRes. */
    private fun defaultLayout(): View {
        val bar = LinearLayout(context)
        listOf("取消" to "cancel", "确定" to "submit").forEach { (text, tag) ->
            bar.addView(TextView(context).apply {
                this.text = text
                this.tag = tag
                gravity = if (tag == "cancel") Gravity.START else Gravity.END
                val p = (12 * resources.displayMetrics.density).toInt()
                setPadding(p, p, p, p)
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        val picker = LinearLayout(context).apply { id = R.id.optionspicker }
        listOf(R.id.options1, R.id.options2, R.id.options3).forEach {
            picker.addView(WheelView(context).apply { id = it }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        contentContainer.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(bar)
            addView(picker)
        })
        return contentContainer
    }

    /** One wheel with these items (the other two are hidden). */
    fun setPicker(options: List<T>?) = setNPicker(options, null, null)

    /** Independent wheels; a null list hides its wheel. Each wheel starts at its first item. */
    fun setNPicker(options1: List<T>?, options2: List<T>?, options3: List<T>?) {
        listOf(options1, options2, options3).forEachIndexed { i, list ->
            wheels[i]?.apply {
                visibility = if (list == null) View.GONE else View.VISIBLE
                items = list ?: emptyList<Any?>()
                currentItem = 0
            }
        }
    }

    fun setKeyBackCancelable(cancelable: Boolean) {
        keyBackCancelable = cancelable
        dialog?.setCancelable(cancelable)
    }

    fun show() = show(true)

    /** Adds the picker to the decor view, or shows its Dialog; there is no animation either way. */
    fun show(withAnim: Boolean) {
        if (isShowing) return
        isShowing = true
        if (inDecor) {
            builder.decorView!!.addView(rootView, ViewGroup.LayoutParams(-1, -1))
            rootView.requestFocus()
            return
        }
        val d = dialog ?: Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(contentContainer)
            setCanceledOnTouchOutside(builder.outSideCancelable)
            setOnDismissListener { this@OptionsPickerView.isShowing = false }
        }
        dialog = d
        d.setCancelable(keyBackCancelable)
        d.show()
        d.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(-1, -2)
        }
    }

    fun dismiss() {
        if (!isShowing) return
        isShowing = false
        // Removed at once, without the exit animation the real picker plays.
        dialog?.dismiss()
        (rootView.parent as? ViewGroup)?.removeView(rootView)
    }

    /** Reports the wheels' current items to the OnOptionsSelectListener. */
    fun returnData() = returnData(contentContainer)

    private fun returnData(v: View) {
        builder.listener?.onOptionsSelect(wheels[0]?.currentItem ?: 0, wheels[1]?.currentItem ?: 0, wheels[2]?.currentItem ?: 0, v)
    }
}
