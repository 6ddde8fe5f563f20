/*
 * Carries one named timed configuration mapped from upper-case JSON keys, and is Serializable so a
 * whole instance can go through Java serialization; start, end and create times stay as raw
 * strings with no parsing or checking here.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The four Int fields r, g, b and w default to 0 rather than null, so a missing key reads as 0 and
 * cannot be told apart from a sent 0.
 */
data class TimeSetConfig(
        @Expose
        @SerializedName("ID")
        var id : String?=null,
        @Expose
        @SerializedName("STARTTIME")
        var startTime : String?=null,
        @Expose
        @SerializedName("ENDTIME")
        var endTime : String?=null,
        @Expose
        @SerializedName("TEMPNUM")
        var tempNum : String?=null,
        @Expose
        @SerializedName("CREATETIME")
        var createTime : String?=null,
        @Expose
        @SerializedName("CONFIGNAME")
        var configName : String?=null,
        @Expose
        @SerializedName("R")
        var r : Int = 0,
        @Expose
        @SerializedName("G")
        var g : Int = 0,
        @Expose
        @SerializedName("B")
        var b : Int = 0,
        @Expose
        @SerializedName("W")
        var w : Int = 0) : Serializable
