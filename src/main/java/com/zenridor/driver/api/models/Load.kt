/*
 * Holds one load decoded from JSON by Gson, with SerializedName mapping snake_case keys to
 * camelCase properties and nesting order, shipment, driver, vehicle and last-location objects.
 */
package com.zenridor.driver.api.models

import com.google.gson.annotations.SerializedName

data class Load(
    val id: Int,
    @SerializedName("load_number") val loadNumber: String,
    @SerializedName("origin_address") val originAddress: String?,
    @SerializedName("destination_address") val destinationAddress: String?,
    val status: String,
    @SerializedName("pickup_date") val pickupDate: String?,
    @SerializedName("delivery_date") val deliveryDate: String?,
    val notes: String?,
    val order: LoadOrder?,
    val shipments: List<LoadShipment>? = null,
    val driver: LoadDriver? = null,
    val vehicle: LoadVehicle? = null,
    val carrier: String? = null,
    val tracking: Boolean = false,
    @SerializedName("last_location") val lastLocation: LastLocation? = null
)
