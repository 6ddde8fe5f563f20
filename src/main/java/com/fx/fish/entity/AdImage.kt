/*
 * Holds an image name and URL that Gson fills from the JSON keys NAME and URL.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AdImage (
    @SerializedName(value = "NAME")
    @Expose
    var name: String? = null,

    @SerializedName(value = "URL")
    @Expose
    var url: String? = null
)
