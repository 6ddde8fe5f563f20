package com.fx.fish.entity

/**
 * One row of the add-device list: a device type (group) or a device model (child), with its name
 * and icon URL. Being a data class it also serves as the key of the adapter's group map.
 */
data class SimpleItem(val name: String, val imageUrl: String) {
    /** The text shown in the row; the same as [name]. */
    val title: String get() = name

    /** The icon loaded with Picasso; the same as [imageUrl]. */
    val iconUrl: String get() = imageUrl
}
