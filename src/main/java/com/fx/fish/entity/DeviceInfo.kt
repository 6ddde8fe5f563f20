/*
 * Holds one device record that Gson reads from JSON, mapping each upper-case key to a nullable
 * string property. The class is Serializable, so it can travel through Java serialization. Every
 * field defaults to null, so a missing key leaves its property null and callers must null-check.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each key is matched exactly as written in its annotation, including EQUITPMENTTYPEID. ISCYLIGHT
 * and ISFWLIGHT arrive as strings, not booleans, so any test on them compares text.
 */
data class DeviceInfo(@Expose
                      @SerializedName("ID")
                      var id: String? = null,
                      @Expose
                      @SerializedName("EQUITPMENTTYPEID")
                      var equipmentTypeId: String? = null,
                      @Expose
                      @SerializedName("NAME")
                      var name: String? = null,
                      @Expose
                      @SerializedName("CODE")
                      var code: String? = null,
                      @Expose
                      @SerializedName("IMAGEURL")
                      var imageUrl: String? = null,
                      @Expose
                      @SerializedName("EQUIPMENTID")
                      var equipmentId: String? = null,

                      //用户绑定的设备ID
                      @Expose
                      @SerializedName("USEREQUIPMENTID")
                      var userEquipmentId: String? = null,

                      //获取所有设备的接口返回当前温度
                      @Expose
                      @SerializedName("LASTTEMP")
                      var lastTemp: String? = null,

                      //判断此设备是否有共晾
                      @Expose
                      @SerializedName("ISCYLIGHT")
                      var ISCYLIGHT: String? = null,

                      //判断此设备是否有风味
                      @Expose
                      @SerializedName("ISFWLIGHT")
                      var ISFWLIGHT: String? = null) : Serializable{

}
