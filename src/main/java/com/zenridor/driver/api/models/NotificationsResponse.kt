/*
 * Reply holding an optional list of driver notifications and an optional message.
 */
package com.zenridor.driver.api.models

data class NotificationsResponse(val data: List<DriverNotification>?, val message: String?)
