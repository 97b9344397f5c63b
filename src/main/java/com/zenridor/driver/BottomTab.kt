/*
 * Defines the fixed set of bottom-navigation tabs, each a singleton with its label and icon;
 * because the class is sealed, MainShell's when expressions can cover every tab without an else
 * branch.
 */
package com.zenridor.driver

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.ui.graphics.vector.ImageVector

sealed class BottomTab(val label: String, val icon: ImageVector) {
    object Dashboard     : BottomTab("Dashboard",  Icons.Filled.Home)
    object MyLoads       : BottomTab("My Loads",   Icons.AutoMirrored.Filled.List)
    object Notifications : BottomTab("Alerts",     Icons.Filled.Notifications)
}
