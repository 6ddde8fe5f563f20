/*
 * Describes one question with its text, thumbnail, author, creation time, comment count, favourite
 * flag and web link, read from upper-case JSON keys through SerializedName.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * favoriteStatus alone is a non-null Int defaulting to 0, so a missing FAVORITESTATUS key reads as
 * 0; commentCount stays a string.
 */
data class QuestionDetail (
    @SerializedName("ID")
    @Expose
    var iD : String? = null,
    @SerializedName("TYPE")
    @Expose
    var type : String? = null,
    @SerializedName("TITLE")
    @Expose
    var title : String? = null,
    @SerializedName("CONTENT")
    @Expose
    var content : String? = null,
    @SerializedName("THUMBNAIL")
    @Expose
    var thumbnail : String? = null,
    @SerializedName("CREATETIME")
    @Expose
    var createTime : String? = null,
    @SerializedName("CREATEUSER")
    @Expose
    var createUser : String? = null,
    @SerializedName("COMMENTCOUNT")
    @Expose
    var commentCount : String? = null,
    @SerializedName("FAVORITESTATUS")
    @Expose
    var favoriteStatus : Int = 0,
    @SerializedName("WEBURL")
    @Expose
    var webUrl : String? = null
)
