package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

/**
 * 设备配置
 */
data class DeviceConfig(
    /**
     * 设备配置id
     */
    @SerializedName("ID")
    @Expose
    var id: String? = null,
    /**
     * 用户id
     */
    @SerializedName("USERID")
    @Expose
    var userId: String? = null,
    /**
     * 设备id
     */
    @SerializedName("EQUIPMENTID")
    @Expose
    var equipmentId: String? = null,
    /**
     * 设备创建时间
     */
    @SerializedName("CREATETIME")
    @Expose
    var createTime: String? = null,
    /**
     * 加热状态
     */
    @SerializedName("ISOPENWARM")
    @Expose
    var  isOpenWarm:Int = 0,
    /**
     * 投饵计划状态
     */
    @SerializedName("ISOPENTIMESET")
    @Expose
    var isOpenTimeSet:Int = 0,

    /**
     * 当前水温
     */
    @SerializedName("CURRENTTEMP")
    @Expose
    var currentTemp: String? = null,
    /**
     * 缸内水温
     */
    @SerializedName("INDOORTEMP")
    @Expose
    var indoorTemp: String? = null,
    /**
     * 缸外水温
     */
    @SerializedName("OUTDOORTEMP")
    @Expose
    var outdoorTemp: String? = null,
    /**
     * 水温预警最低值
     */
    @SerializedName("OUTPUTMINTEMP")
    @Expose
    var warnMinTemp: String? = null,
    /**
     * 水温预警最高值
     */
    @SerializedName("OUTPUTMAXTEMP")
    @Expose
    var warnMaxTemp: String? = null,
    /**
     * 投料机功率
     */
    @SerializedName("OUTPUTPOWER")
    @Expose
    var outputPower: Int =0,
    /**
     * 间隔投料时间
     */
    @SerializedName("FEEDINTERVALTIME")
    @Expose
    var feedIntervalTime: Int=0,
    /**
     * 设备发送的消息次数
     */
    @SerializedName("MSGCOUNT")
    @Expose
    var msgCount: Int=0,
    /**
     * 定温温度设置
     */
    @SerializedName("TEMPSET")
    @Expose
    var tempSet: String? = null,
    /**
     * 饵食计划配置
     */
    @SerializedName("ChildList")
    @Expose
    var timeSetList: ArrayList<TimeSetConfig>? = null,
    @SerializedName("R")
    @Expose
    var r: Int=0,
    @SerializedName("G")
    @Expose
    var g:Int = 0,
    @SerializedName("B")
    @Expose
    var b: Int=0,
    @SerializedName("W")
    @Expose
    var w: Int=0

):Serializable
