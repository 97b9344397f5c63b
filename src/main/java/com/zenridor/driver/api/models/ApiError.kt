package com.zenridor.driver.api.models

/** Error body of a driver API response. */
data class ApiError(
    val message: String?,
)
