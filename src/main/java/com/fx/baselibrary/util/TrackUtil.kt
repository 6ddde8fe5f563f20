package com.fx.baselibrary.util

/**
 * 如当前类的中调用的时候，需要写死固定的执行栈；
 * 若工具类中调用的时候，需要遍历寻找执行栈即可
 */

object TrackUtil {

    fun currentClass(): String {
        // Index 2 skips getStackTrace and this method, naming the caller's class.
        return Thread.currentThread().stackTrace[2].className
    }

    fun currentMethod(): String {
        // Index 3 skips getStackTrace, this method and its direct caller, naming the caller's
        // caller.
        return Thread.currentThread().stackTrace[3].methodName
    }

}
