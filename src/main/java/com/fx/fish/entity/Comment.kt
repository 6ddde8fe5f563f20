/*
 * Holds one comment on a question as Gson reads it from JSON, with the author's nickname and
 * photo, the text, like and reply counts, and a parent ID. Every value, counts and times included,
 * is a nullable String that callers parse themselves.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All parameters default to null, so Kotlin generates a no-argument constructor and any key
 * missing from the JSON stays null.
 */
data class Comment (
    @SerializedName(value = "ID")
    @Expose
    var id: String? = null,

    @SerializedName(value = "QuestionID")
    @Expose
    var questionId: String? = null,

    @SerializedName(value = "UserID")
    @Expose
    var userId: String? = null,

    @SerializedName(value = "Content")
    @Expose
    var content: String? = null,

    @SerializedName(value = "CreateTime")
    @Expose
    var createTime: String? = null,

    @SerializedName(value = "LikeCount")
    @Expose
    var likeCount: String? = null,

    @SerializedName(value = "ParentID")
    @Expose
    var parentId: String? = null,

    @SerializedName(value = "TimeRemark")
    @Expose
    var timeRemark: String? = null,

    @SerializedName(value = "ReplyCount")
    @Expose
    var replyCount: String? = null,

    @SerializedName(value = "NickName")
    @Expose
    var nickname: String? = null,

    @SerializedName(value = "PhotoUrl")
    @Expose
    var photoUrl: String? = null,

    @SerializedName(value = "ROWSTAT")
    @Expose
    var rowStat: String? = null
)
