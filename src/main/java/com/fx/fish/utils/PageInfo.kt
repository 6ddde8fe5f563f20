/*
 * Gson holder for paging metadata: the JSON key "SearchTime" maps to searchTime, and all three
 * values are kept as strings that default to null.
 */
package com.fx.fish.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PageInfo(
        @Expose
        @SerializedName("pageCount")
        var pageCount: String? = null,
        @Expose
        @SerializedName("recordCount")
        var recordCount: String? = null,
        @Expose
        @SerializedName("SearchTime")
        var searchTime: String? = null
)
