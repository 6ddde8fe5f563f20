/*
 * Holds one message record that Gson fills from JSON with upper-case keys such as SENDTIME, each
 * mapped to a Kotlin property through SerializedName.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String defaulting to null, so a missing key leaves null, and
 * sendTime is kept as text, not parsed.
 */
data class Message(
    @SerializedName("ROWNUM")
    @Expose
    var rowNum : String? = null,
    @SerializedName("ID")
    @Expose
    var id : String? = null,
    @SerializedName("TITLE")
    @Expose
    var title : String? = null,
    @SerializedName("EQUIPMENTNAME")
    @Expose
    var equipmentName : String? = null,
    @SerializedName("SENDTIME")
    @Expose
    var sendTime : String? = null,
    @SerializedName("THUMBNAIL")
    @Expose
    var thumbnail : String? = null,
    @SerializedName("MSGDETAILURL")
    @Expose
    var msgDetailUrl : String? = null
)
