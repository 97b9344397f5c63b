/*
 * Wraps a list of location points so that they travel together as one batch.
 */
package com.zenridor.driver.api.models

data class LocationBatch(val points: List<LocationPoint>)
