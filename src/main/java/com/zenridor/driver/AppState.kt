package com.zenridor.driver

import com.zenridor.driver.api.models.AppUpdate
import com.zenridor.driver.api.models.DriverNotification
import com.zenridor.driver.api.models.Load

/**
 * One immutable snapshot of the UI; each nullable load id tracks at most one load for its action,
 * and null means none.
 */
data class AppState(
    val isLoggedIn: Boolean = false,
    val isLoginLoading: Boolean = false,
    val loginError: String? = null,
    val driverName: String = "",
    val companyCode: String = "",

    val loads: List<Load> = emptyList(),
    val notifications: List<DriverNotification> = emptyList(),
    val isLoadsLoading: Boolean = false,
    val isNotificationsLoading: Boolean = false,

    val updatingLoadId: Int? = null,          // load whose status is being updated
    val submittingPodLoadId: Int? = null,     // load whose POD is uploading
    val podError: String? = null,
    val podCompletedLoadId: Int? = null,      // load whose POD was just completed

    val message: String? = null,

    // In-app update info; [updateDismissed] hides the update banner.
    val update: AppUpdate? = null,
    val updateDismissed: Boolean = false
)
