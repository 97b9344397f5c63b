/*
 * Driver nested in a load; only id is non-null, license_number maps to licenseNumber.
 */
package com.zenridor.driver.api.models

import com.google.gson.annotations.SerializedName

data class LoadDriver(
    val id: Int,
    val name: String?,
    val phone: String?,
    @SerializedName("license_number") val licenseNumber: String?
)
