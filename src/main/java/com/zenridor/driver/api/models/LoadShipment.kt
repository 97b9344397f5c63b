/*
 * One shipment within a load; weight is a string paired with a separate weightUnit, and pieces may
 * be null.
 */
package com.zenridor.driver.api.models

import com.google.gson.annotations.SerializedName

data class LoadShipment(
    val id: Int,
    @SerializedName("shipment_number") val shipmentNumber: String?,
    @SerializedName("customer_name") val customerName: String?,
    val pieces: Int?,
    val weight: String?,
    @SerializedName("weight_unit") val weightUnit: String?
)
