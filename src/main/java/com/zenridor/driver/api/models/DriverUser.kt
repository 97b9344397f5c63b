/*
 * Driver account record parsed from JSON, where only role may be null.
 */
package com.zenridor.driver.api.models

data class DriverUser(
    val id: Int,
    val name: String,
    val email: String,
    val role: String?,
)
