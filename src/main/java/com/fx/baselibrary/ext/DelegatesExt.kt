/*
 * Gives property delegates for use with by; preference takes a name and a default value.
 */
package com.fx.baselibrary.ext

import kotlin.properties.ReadWriteProperty

object DelegatesExt {

    fun <T> notNullSingleValue(): ReadWriteProperty<Any?, T> = NotNullSingleValueVar()

    fun <T : Any> preference(name: String, default: T) = Preference(name, default)


}
