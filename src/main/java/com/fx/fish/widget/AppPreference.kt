/*
 * Builds a horizontal settings row entirely in code: a left icon, a title that fills the remaining
 * width, and a trailing arrow icon. The init block reads the AppPreference styleable attributes,
 * applies them to the three child views, and adds them in order. Each child is made by a private
 * factory that also sets its layout params and margins.
 */
package com.fx.fish.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fx.baselibrary.util.DensityUtil
import com.fx.fish.R

class AppPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Lazy views are first touched inside init, so all three exist and are attached by the end of
     * construction; callers later get the same instances.
     */
    val iconView by lazy { getIconView(context) }
    val titleView by lazy { getTitleView(context) }
    val moreIconView by lazy { moreIconView(context) }

    init {
        orientation = HORIZONTAL
        val te = context.obtainStyledAttributes(attrs, R.styleable.AppPreference)
        val drawable = te.getDrawable(R.styleable.AppPreference_icon)
        val title = te.getString(R.styleable.AppPreference_title)
        // Read as a plain float and applied as sp on the title, so the default 14 gives 14sp text.
        val textSize = te.getFloat(R.styleable.AppPreference_textSize, 14f)
        val showMoreIcon = te.getBoolean(R.styleable.AppPreference_moreIcon, true)
        val moreDrawable = te.getDrawable(R.styleable.AppPreference_moreRes)
        te.recycle()

        drawable?.let {
            iconView.setImageDrawable(drawable)
        }
        // addView order sets the on-screen order from left to right: icon, then title, then arrow.
        addView(iconView)

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        title?.let {
            titleView.text = title
        }
        addView(titleView)

        // INVISIBLE rather than GONE keeps the arrow's width, so the title's width is the same
        // whether the arrow shows or not.
        moreIconView.visibility = if (showMoreIcon) View.VISIBLE else View.INVISIBLE
        moreDrawable?.let {
            // A moreRes drawable replaces the arrow_right image set by default in moreIconView.
            moreIconView.setImageDrawable(it)
        }
        addView(moreIconView)
        setBackgroundResource(R.drawable.press_mask)
    }

    private fun getIconView(context: Context): ImageView {
        val iconView = ImageView(context)
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        params.setMargins(DensityUtil.dip2px(15.0f), 0, 0, 0)
        iconView.layoutParams = params
        return iconView
    }

    private fun getTitleView(context: Context): TextView {
        val titleView = TextView(context)
        // Width 0 with weight 1 gives the title all space left after both icons, which pushes the
        // arrow to the right edge.
        val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.weight = 1f
        params.gravity = Gravity.CENTER_VERTICAL
        params.setMargins(DensityUtil.dip2px(10.0f), 0, 0, 0)
        titleView.setTextColor(resources.getColor(R.color.appBlack))
        titleView.layoutParams = params
        return titleView
    }

    private fun moreIconView(context: Context): ImageView {
        val view = ImageView(context)
        view.setImageResource(R.drawable.arrow_right)
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        params.setMargins(0, 0, DensityUtil.dip2px(10.0f), 0)
        view.layoutParams = params
        return view
    }
}
