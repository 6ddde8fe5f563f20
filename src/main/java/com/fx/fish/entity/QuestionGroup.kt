/*
 * Groups questions under one type code and its display name, filled by Gson.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The list comes from the mixed-case ChildList key and stays null when it is absent.
 */
data class QuestionGroup (
    @SerializedName("TYPE")
    @Expose
    var type : String? = null,
    @SerializedName("TYPENAME")
    @Expose
    var typename : String? = null,
    @SerializedName("ChildList")
    @Expose
    var questions : MutableList<QuestionItem>? = null
)
