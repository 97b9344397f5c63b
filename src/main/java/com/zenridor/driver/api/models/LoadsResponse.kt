/*
 * Envelope for a list of loads; data and message are each nullable.
 */
package com.zenridor.driver.api.models

data class LoadsResponse(
    val data: List<Load>?,
    val message: String?
)
