/*
 * Carries the new status as a plain string, with no check on its value.
 */
package com.zenridor.driver.api.models

data class StatusUpdateRequest(val status: String)
