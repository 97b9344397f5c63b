package com.zenridor.driver.api.models

/**
 * Most recent GPS fix the server holds for a load.
 */
data class LastLocation(
    val lat: Double,
    val lng: Double,
    val at: String?,
)
