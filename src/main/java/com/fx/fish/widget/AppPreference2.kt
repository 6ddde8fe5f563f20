/*
 * Inflates app_preference2 into this RelativeLayout, then fills its icon, title, subtitle and
 * arrow by id from the AppPreference attributes.
 */
package com.fx.fish.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.fx.fish.R

class AppPreference2 @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attributeSet, defStyleAttr) {

    init {
        View.inflate(context, R.layout.app_preference2, this)
        val padding = resources.getDimensionPixelSize(R.dimen.padding14)
        setBackgroundResource(R.color.white)
        setPadding(padding, 0, padding, 0)
        // Reuses the AppPreference styleable; only icon, title, subtitle and moreIcon are read
        // here.
        val ta = context.obtainStyledAttributes(attributeSet, R.styleable.AppPreference)
        val drawable = ta.getDrawable(R.styleable.AppPreference_icon)
        val title = ta.getString(R.styleable.AppPreference_title)
        val subTitle = ta.getString(R.styleable.AppPreference_subTitile)
        val showMore = ta.getBoolean(R.styleable.AppPreference_moreIcon, true)
        ta.recycle()
        // INVISIBLE keeps the arrow's space when hidden.
        findViewById<ImageView>(R.id.moreView).visibility = if (showMore) View.VISIBLE else View.INVISIBLE
        // Missing attributes give null, which is set as is and leaves the view empty instead of
        // hiding it.
        findViewById<TextView>(R.id.titleView).text = title
        findViewById<TextView>(R.id.subTitleView).text = subTitle
        findViewById<ImageView>(R.id.iconView).setImageDrawable(drawable)
    }
}
