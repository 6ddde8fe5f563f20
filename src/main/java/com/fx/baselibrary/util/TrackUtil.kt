package com.fx.baselibrary.util

/**
 * 如当前类的中调用的时候，需要写死固定的执行栈；
 * 若工具类中调用的时候，需要遍历寻找执行栈即可
 */

object TrackUtil {

    fun currentClass(): String {
        // Index 1 is the frame of this method itself, so this returns TrackUtil's class name.
        return Thread.currentThread().stackTrace[1].className
    }

    fun currentMethod(): String {
        // Index 3 skips getStackTrace, this method and its direct caller, naming the caller's
        // caller.
        return Thread.currentThread().stackTrace[3].methodName
    }

}
