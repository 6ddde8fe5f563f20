/*
 * Carries one nearby user's entry read from JSON by Gson: an id, name, distance, photo link and a
 * coordinate pair.
 */
package com.fx.fish.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Coordinates are nullable Doubles, so an absent key gives null rather than 0.0, while distance
 * arrives as a string and stays unparsed.
 */
data class OtherePool (
    @SerializedName("USERID")
    @Expose
    var userId : String? = null,
    @SerializedName("USERNAME")
    @Expose
    var username : String? = null,
    @SerializedName("DISTANCE")
    @Expose
    var distance : String? = null,
    @SerializedName("PHOTOURL")
    @Expose
    var photoUrl : String? = null,
    @SerializedName("LONGITUDE")
    @Expose
    var longitude : Double? = null,
    @SerializedName("LATITUDE")
    @Expose
    var latitude : Double? = null
)
