package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * @Description 灯模板对象
 */
data class LampTemplateData(

    @Expose
    @SerializedName("ID")
    var id: String? = null,

    @Expose
    @SerializedName("MODELNAME")
    var modeName: String? = null,

    @Expose
    @SerializedName("CREATETIME")
    var createTime: String? = null,

    @Expose
    @SerializedName("THUMBNAIL")
    var thumbnails: String? = null,

    @Expose
    @SerializedName("type")
    var type: Int = -1,


    ): Serializable
