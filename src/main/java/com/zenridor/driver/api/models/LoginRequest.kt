/*
 * Carries login credentials; device stays null unless the caller supplies it.
 */
package com.zenridor.driver.api.models

data class LoginRequest(
    val email: String,
    val password: String,
    val device: String? = null,
)
