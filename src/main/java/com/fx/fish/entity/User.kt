/*
 * Holds one user record as read from and written to JSON by Gson, each property bound to an
 * upper-case key through SerializedName.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class User(
        @Expose(deserialize = false)
        @SerializedName("TOKENID") var tokenID: String? = null,
        @Expose
        @SerializedName("USERNAME") var userName: String? = null,
        @Expose
        @SerializedName("EMAIL") var email: String? = null,
        @Expose
        @SerializedName("PHOTOURL") var photoUrl: String? = null,
        @Expose
        @SerializedName("MOBILE") var mobile: String? = null,
        @Expose
        @SerializedName("NICKNAME") var nickName: String? = null,
        @Expose
        @SerializedName("CREATETIME") var createTime: String? = null,
        @Expose
        @SerializedName("USERID") var userId: String? = null,
        @Expose
        @SerializedName("REALNAME") var realName: String? = null
)
