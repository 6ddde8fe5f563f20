/*
 * Gson model for a decoded response: "state" and "message" map directly, and the JSON field
 * "content" fills data.
 */
package com.example.shop.network

import android.text.TextUtils
import com.google.gson.annotations.SerializedName

class BaseResult<Data> {
    /**
     * state:接口返回状态
     * success：成功
     */
    var state: String? = null
    var message: String? = null//返回信息
    @SerializedName("content")
    var data: Data? = null

    /**
     * TextUtils.equals accepts null, so a missing state gives false.
     */
    fun success(): Boolean = TextUtils.equals(state, "success")

    override fun toString(): String {
        return "BaseResult{" +
                "state='" + state + "'" +
                ", message='" + message + "'" +
                ", data=" + data +
                "}"
    }
}
