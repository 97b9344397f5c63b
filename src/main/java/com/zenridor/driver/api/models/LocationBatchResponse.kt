/*
 * Reply to a location batch, where a count, a tracking flag and a message may each be absent.
 */
package com.zenridor.driver.api.models

data class LocationBatchResponse(val stored: Int?, val tracking: Boolean?, val message: String?)
