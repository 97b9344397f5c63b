/*
 * Login reply in which token, user and message are all nullable, so any may be missing.
 */
package com.zenridor.driver.api.models

data class LoginResponse(
    val token: String?,
    val user: DriverUser?,
    val message: String?,
)
