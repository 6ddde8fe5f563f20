/*
 * Holds one question record read from JSON by Gson, with each property bound to an upper-case key
 * through @SerializedName; all fields are nullable Strings that default to null.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a key missing from the JSON leaves its field null;
 * commentCount stays a String, so callers must parse it and handle null before counting.
 */
data class QuestionItem(
        @Expose
        @SerializedName("ID")
        var id: String?=null,

        @Expose
        @SerializedName("QUESTIONID")
        var questionId: String? =null,

        @Expose
        @SerializedName("TITLE")
        var title: String? =null,

        @Expose
        @SerializedName("CONTENT")
        var content: String? =null,

        @Expose
        @SerializedName("THUMBNAIL")
        var thumbnail: String? =null,

        @Expose
        @SerializedName("CREATEUSER")
        var createUser: String? =null,

        @Expose
        @SerializedName("COMMENTCOUNT")
        var commentCount: String? =null)
