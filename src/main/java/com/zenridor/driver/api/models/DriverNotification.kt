package com.zenridor.driver.api.models

import com.google.gson.annotations.SerializedName

/**
 * One entry in the driver's notification inbox.
 */
data class DriverNotification(
    val id: Int,
    val title: String,
    val body: String?,
    val event: String? = null,
    val level: String? = null,
    @SerializedName("load_id") val loadId: Int? = null,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("read_at") val readAt: String?,
)
