package com.fx.baselibrary.entity

/** A row of a popup menu: its text and an icon resource, 0 for none. */
data class SpinnerItem(val text: String, val icon: Int)
