package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * 按设备类型分类的设备列表
 */
data class DeviceGroup (
        @Expose
        @SerializedName("EQUITPMENTTYPEID") var equipmentTypeId: String? = null,

        @Expose
        @SerializedName("EQUITPMENTTYPENAME") var equipmentTypeName: String? = null,

        @Expose
        @SerializedName("IMAGEURL") var imageUrl: String? = null,

        @Expose
        @SerializedName("ChildList") var childList: List<DeviceInfo>? = null

)
