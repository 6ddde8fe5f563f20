/*
 * Holds one help entry parsed by Gson, mapping upper-case JSON keys onto nullable string
 * properties that stay null when a key is absent.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class HelpListItem(
    @Expose
    @SerializedName("ID")
    var id: String? = null,
    @Expose
    @SerializedName("TITLE")
    var title: String? = null,
    @Expose
    @SerializedName("CREATETIME")
    var createTime: String? = null,
    @Expose
    @SerializedName("CREATEUSER")
    var createUser: String? = null,
    @Expose
    @SerializedName("HELPDETAILURL")
    var helpDetailUrl: String? = null,
)
