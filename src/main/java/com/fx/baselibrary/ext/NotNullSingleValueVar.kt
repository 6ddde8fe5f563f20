package com.fx.baselibrary.ext

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A non-null value that is set before use; reading it before it is set throws.
 */
class NotNullSingleValueVar<T> : ReadWriteProperty<Any?, T> {
    private var value: T? = null

    /**
     * A null stored in a nullable T reads as unset and throws.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        value ?: throw IllegalStateException("${property.name} not initialized")

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Each set replaces the value; a later set is not refused.
        this.value = value
    }
}
