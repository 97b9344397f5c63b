/*
 * One position sample, with coordinates, optional accuracy, speed and heading, and a time string.
 */
package com.zenridor.driver.api.models

import com.google.gson.annotations.SerializedName

data class LocationPoint(
    val lat: Double,
    val lng: Double,
    val accuracy: Float?,
    val speed: Float?,
    val heading: Float?,
    @SerializedName("recorded_at") val recordedAt: String,
)
