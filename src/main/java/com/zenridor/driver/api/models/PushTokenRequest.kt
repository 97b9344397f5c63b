/*
 * Request body that sends a push token, which is allowed to be null.
 */
package com.zenridor.driver.api.models

data class PushTokenRequest(val token: String?)
