/*
 * Order linked to a load; order_number and customer_name keys map to camelCase via SerializedName.
 */
package com.zenridor.driver.api.models

import com.google.gson.annotations.SerializedName

data class LoadOrder(
    val id: Int,
    @SerializedName("order_number") val orderNumber: String?,
    @SerializedName("customer_name") val customerName: String?
)
