/*
 * Inflates switch_preference_layout into this RelativeLayout and exposes its title, switch,
 * subtitle and icon as lazy properties so callers can read or change them.
 */
package com.fx.fish.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.fx.fish.R

class AppSwitchPreference @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attributeSet, defStyleAttr) {
    /**
     * These lookups only succeed after the inflate in init, which runs before any of them is first
     * read.
     */
    val titleView by lazy { findViewById<TextView>(R.id.titleView) }
    val appSwitch by lazy { findViewById<Switch>(R.id.appSwitch) }
    val subTitleView by lazy { findViewById<TextView>(R.id.subTitleView) }
    val iconView by lazy { findViewById<ImageView>(R.id.iconView) }

    init {
        View.inflate(context, R.layout.switch_preference_layout, this)

        val ta = context.obtainStyledAttributes(attributeSet, R.styleable.AppPreference)
        val icon = ta.getDrawable(R.styleable.AppPreference_icon)
        val title = ta.getString(R.styleable.AppPreference_title)
        val subTitle = ta.getString(R.styleable.AppPreference_subTitile)
        ta.recycle()
        titleView.text = title
        // A missing or empty subtitle is collapsed with GONE so it takes no space in the row.
        if (subTitle.isNullOrEmpty()) {
            subTitleView.visibility = View.GONE
        }
        subTitleView.text = subTitle
        // Without an icon attribute the icon view is also collapsed with GONE.
        if (icon == null) {
            iconView.visibility = View.GONE
        }
        iconView.setImageDrawable(icon)
        val padding = context.resources.getDimensionPixelSize(R.dimen.padding15)
        setPadding(padding, 0, padding, 0)
        setBackgroundResource(R.color.white)
    }

    /**
     * Replaces the title set from attributes after construction.
     */
    fun setTitle(title: String) {
        titleView.text = title
    }
}
