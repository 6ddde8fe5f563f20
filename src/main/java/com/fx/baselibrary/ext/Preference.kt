/*
 * Backs a delegated property with one SharedPreferences key: reading the property looks the key up
 * in the named preferences file, and assigning to it writes the key back. The runtime type of the
 * default value picks the typed getter and setter, so it must be Long, String, Int, Boolean, Float
 * or a Set of strings. Any other type throws IllegalArgumentException on both read and write. The
 * file is opened lazily, on first access.
 */
package com.fx.baselibrary.ext

import android.content.Context
import android.content.SharedPreferences

import com.fx.baselibrary.BaseApplication

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 使用委托的方式快速实现Preference
 *
 * Preference 委托属性
 */
class Preference<T : Any>(
    val name: String,                                      //键名
    val default: T,                                        //默认值
    val fileName: String = "default",                      //默认为default文件
    val context: Context = BaseApplication.instance        //默认为BaseApplication的实例
) : ReadWriteProperty<Any?, T> {
    /**
     * Opened on the first get or set, not at construction, so the context is only used once the
     * property is actually read or written.
     */
    val prefs: SharedPreferences by lazy { context.getSharedPreferences(fileName, Context.MODE_PRIVATE) }

    override operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return findPreference(name, default)
    }

    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(name, value)
    }

    private fun <T> findPreference(name: String, default: T): T = with(prefs) {
        // The branch follows the type of default, not of what is stored: a default of 0 is an Int,
        // so the key is read with getInt.
        val res: Any = when (default) {
            is Long -> getLong(name, default)
            is String -> getString(name, default)
            is Int -> getInt(name, default)
            is Boolean -> getBoolean(name, default)
            is Float -> getFloat(name, default)
            is Set<*> -> getStringSet(name, default as Set<String>)
            else -> throw IllegalArgumentException("This type can be saved into Preferences")
        }
        res as T
    }

    /**
     * The matching put returns the editor, and apply() then saves the change asynchronously.
     */
    private fun <U> putPreference(name: String, value: U) = with(prefs.edit()) {
        when (value) {
            is Long ->
                putLong(name, value)
            is String ->
                putString(name, value)
            is Int ->
                putInt(name, value)
            is Boolean ->
                putBoolean(name, value)
            is Float ->
                putFloat(name, value)
            is Set<*> ->
                putStringSet(name, value as Set<String>)
            else -> throw IllegalArgumentException("This type can be saved into Preferences")
        }.apply()
    }

}
