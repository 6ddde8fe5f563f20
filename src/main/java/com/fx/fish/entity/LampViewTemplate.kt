/*
 * Holds one lamp view template parsed by Gson from upper-case JSON keys, with the colour channels
 * R, G, B and W kept as strings. Equality and hashing use only those four channels read as
 * integers. Two templates with different IDs, titles or pictures but the same colour therefore
 * count as equal, for example in sets or list lookups.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * @Description
 *
 * 灯view模板
 */
data class LampViewTemplate(

    @Expose
    @SerializedName("ROWNUM")
    var ROWNUM: String? = null,
    @Expose
    @SerializedName("ID")
    var ID: String? = null,
    @Expose
    @SerializedName("TITLE")
    var TITLE: String? = null,
    @Expose
    @SerializedName("R")
    var R: String? = null,
    @Expose
    @SerializedName("G")
    var G: String? = null,
    @Expose
    @SerializedName("B")
    var B: String? = null,
    @Expose
    @SerializedName("W")
    var W: String? = null,
    @Expose
    @SerializedName("DESCRIPTION")
    var DESCRIPTION: String? = null,
    @Expose
    @SerializedName("THUMBNAIL")
    var THUMBNAIL: String? = null,
    @Expose
    @SerializedName("BIGPIC")
    var BIGPIC: String? = null,
    @Expose
    @SerializedName("GOURL")
    var GOURL: String? = null,
    @Expose
    @SerializedName("CREATETIME")
    var CREATETIME: String? = null,

    @Expose
    @SerializedName("type")
    var type: Int = -1,
) : Serializable {
    /**
     * 只按 R、G、B、W 颜色值比较
     */
    override fun equals(other: Any?): Boolean {
        // A null argument, or one that is not a LampViewTemplate, falls through to false.
        if (other != null && other is LampViewTemplate) {
            // Each channel is parsed with toInt, so a missing channel counts as 0 and B="0" equals
            // B=null, while a non-numeric value throws NumberFormatException.
            val otherB = other.B?.toInt() ?: 0
            val B = this.B?.toInt() ?: 0
            // Channels are compared in the order B, G, R, W, and the first mismatch stops the
            // comparison.
            if (otherB == B) {
                val otherG = other.G?.toInt() ?: 0
                val G = this.G?.toInt() ?: 0
                if (otherG == G) {
                    val otherR = other.R?.toInt() ?: 0
                    val R = this.R?.toInt() ?: 0
                    if (otherR == R) {
                        val otherW = other.W?.toInt() ?: 0
                        val W = this.W?.toInt() ?: 0
                        if (otherW == W) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    // Built from the same four channels as equals, so equal templates hash alike.
    override fun hashCode(): Int = listOf(R, G, B, W).map { it?.toInt() ?: 0 }.hashCode()

}
