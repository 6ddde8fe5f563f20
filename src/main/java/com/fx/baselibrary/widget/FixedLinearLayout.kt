package com.fx.baselibrary.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The title bar of a host activity. */
class FixedLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)
