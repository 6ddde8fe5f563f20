/*
 * Wraps the list of users found under the JSON key UserInfo.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserInfo(
        @Expose
        @SerializedName("UserInfo") var infoList: List<User>? = null
)
