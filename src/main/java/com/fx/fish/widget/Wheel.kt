package com.fx.fish.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * A NumberPicker for the 0..100 channel levels of the lamp screens. It does not wrap from the
 * last value back to the first, and its number is not editable with the keyboard, only scrolled.
 */
class Wheel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        NumberPicker(context, attrs, defStyleAttr) {

    init {
        // Keeps focus off the picker's inner text field, so no keyboard opens for it.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        wrapSelectorWheel = false
    }

    // Older platforms turn wrapping back on whenever the range changes, so it is switched off
    // again after each change.
    override fun setMinValue(minValue: Int) {
        super.setMinValue(minValue)
        wrapSelectorWheel = false
    }

    override fun setMaxValue(maxValue: Int) {
        super.setMaxValue(maxValue)
        wrapSelectorWheel = false
    }
}
