/*
 * Holds one advertisement's title, image URL, link URL, link type and source ID, each filled by
 * Gson from the upper-case JSON key named in its annotation.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AdInfo (
    @SerializedName(value = "TITLE")
    @Expose
    var tITLE: String? = null,

    @SerializedName(value = "IMGURL")
    @Expose
    var iMGURL: String? = null,

    @SerializedName(value = "LINKURL")
    @Expose
    var lINKURL: String? = null,

    @SerializedName(value = "LINKTYPE")
    @Expose
    var lINKTYPE: String? = null,

    @SerializedName(value = "SOURCEID")
    @Expose
    var sOURCEID: String? = null
)
