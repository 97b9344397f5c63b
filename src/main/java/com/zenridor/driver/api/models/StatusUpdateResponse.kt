/*
 * Reply to a status update, with an optional message and an optional load.
 */
package com.zenridor.driver.api.models

data class StatusUpdateResponse(val message: String?, val load: Load?)
