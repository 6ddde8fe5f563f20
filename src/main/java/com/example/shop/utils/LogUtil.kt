/*
 * Sends debug text to the Android log in pieces of at most 2048 characters each.
 */
package com.example.shop.utils

import android.util.Log

object LogUtil {

    fun save(tag: String?, error: Throwable) {

    }

    fun d(tag:String, message:String){
        val maxSize = 2048
        // 按 maxSize 分段打印，避免单条日志过长
        for (i in 0..message.length / maxSize) {
            val start = i * maxSize
            // For example, a 5000-character message logs 0–2048, 2048–4096, then 4096–5000 after
            // clamping.
            var end = (i + 1) * maxSize
            if (end > message.length) {
                end = message.length
            }
            Log.d(tag, message.substring(start, end))
        }
    }
}
