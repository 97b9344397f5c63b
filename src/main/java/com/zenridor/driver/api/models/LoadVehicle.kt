/*
 * Vehicle assigned to a load; every field but id is nullable, plate_number mapping to plateNumber.
 */
package com.zenridor.driver.api.models

import com.google.gson.annotations.SerializedName

data class LoadVehicle(
    val id: Int,
    @SerializedName("plate_number") val plateNumber: String?,
    val type: String?,
    val make: String?,
    val model: String?
)
