/*
 * Holds one HeiBai result record that Gson reads from JSON, with every value kept as a nullable
 * string. The class is Serializable, so it can be passed between components. Counts, rates and
 * rank are not parsed here. Callers convert them and must handle null or non-numeric text before
 * doing arithmetic or sorting.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class HeiBaiResult(@Expose
                        @SerializedName("ID")
                        var id: String? = null,
                        @Expose
                        @SerializedName("USERID")
                        var userId: String? = null,
                        @Expose
                        @SerializedName("ORIGINALIMAGEURL")
                        var originalImageUrl: String? = null,
                        @Expose
                        @SerializedName("NEWIMAGEURL")
                        var newImageUrl: String? = null,
                        @Expose
                        @SerializedName("BLACKCOUNT")
                        var blackCount: String? = null,
                        @Expose
                        @SerializedName("WHITECOUNT")
                        var whiteCount: String? = null,
                        @Expose
                        @SerializedName("BLACKRATE")
                        var blackRate: String? = null,
                        @Expose
                        @SerializedName("WHITERATE")
                        var whiteRate: String? = null,
                        @Expose
                        @SerializedName("CREATETIME")
                        var createTime: String? = null,
                        @Expose
                        @SerializedName("RANKNUM")
                        var rankNum: String? = null,
                        @Expose
                        @SerializedName("NICKNAME")
                        var nickname: String? = null,
                        @Expose
                        @SerializedName("SHAREURL")
                        var shareUrl: String? = null) : Serializable{

}
