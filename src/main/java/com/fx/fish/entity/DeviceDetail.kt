package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 设备详情
 */
data class DeviceDetail (
        @Expose
        @SerializedName("USERID") var userId: String? = null,

        @Expose
        @SerializedName("EQUIPMENTID") var equipmenTid: String? = null,

        @Expose
        @SerializedName("NAME") var name: String? = null,

        @Expose
        @SerializedName("CODE") var code: String? = null,

        @Expose
        @SerializedName("ISSMARTCOVER") var isSmartCover: String? = null,

        @Expose
        @SerializedName("POWER") var power: String? = null,

        @Expose
        /**
         * 直径(尺寸)
         */
        @SerializedName("SIZE") var size: String? = null,

        @Expose
        @SerializedName("PORTSIZE") var portSize: String? = null,

        @Expose
        @SerializedName("RUNSTARTTIME") var runStartTime: String? = null,

        @Expose
        @SerializedName("RUNSUMTIME") var runSumTime: String? = null,

        @Expose
        @SerializedName("SUMCONSUME") var sumConsume: String? = null,

        @Expose
        @SerializedName("AVGPOWER") var avgPower: String? = null,

        @Expose
        @SerializedName("YESTERDAYWORKTIME") var yesterdayWorkTime: String? = null,

        @Expose
        @SerializedName("WIFINAME") var wifiName: String? = null
)
