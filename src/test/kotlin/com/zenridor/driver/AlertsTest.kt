/*
 * Drives the Alerts tab end to end. Notifications seeded on the server count as unread, are marked
 * read only after the tab has been shown for about two seconds, and an alert tied to a load
 * switches to My Loads with that load's card expanded. Both tests sign in through AppTest's
 * helpers and then wait on visible text, because the server's answers arrive asynchronously.
 */
package com.zenridor.driver

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Test

class AlertsTest : AppTest() {

    @Test
    fun alertsAreCountedThenMarkedReadAfterTwoSecondsOnTheTab() {
        stub.addNotification(driverId, "Dock changed", "Use dock 4")
        stub.addNotification(driverId, "Weather", "Snow on E16")
        val scenario = launch()
        signIn()
        waitFor("Hello, Ana Berg")
        // The badge's text is cleared from the tab's semantics, so its count is read where MainShell reads it.
        lateinit var vm: AppViewModel
        // ViewModelProvider on the running activity returns the AppViewModel instance the activity
        // already holds, so unread() reads the same state that drives the badge.
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        fun unread() = vm.state.value.notifications.count { it.readAt == null }
        waitUntil { unread() == 2 }

        rule.onNodeWithText("Alerts", useUnmergedTree = true).performClick()
        waitFor("Snow on E16")
        // The main clock is advanced by hand in two steps. Both alerts must still be unread at 1.5
        // s, and the remaining 0.5 s up to 2 s must be enough to mark them read.
        rule.mainClock.advanceTimeBy(1_500)
        assertEquals(2, unread())
        rule.mainClock.advanceTimeBy(500)
        // The server's copy changes only when the app's read calls arrive, so it is polled before
        // the app's own count is checked.
        waitUntil { stub.notifications(driverId).all { it.readAt != null } }
        assertEquals(0, unread())
    }

    @Test
    fun tappingAnAlertForALoadOpensThatLoadExpanded() {
        val id = stub.addLoad(driverId, "LD-3", "assigned", "Oslo", "Bergen", "Nordic Foods")
        stub.addNotification(driverId, "Pickup moved", "New pickup time for LD-3", loadId = id)
        launch()
        signIn()
        waitFor("Load #LD-3")   // an alert opens only a load the app already has
        rule.onNodeWithText("Alerts", useUnmergedTree = true).performClick()
        waitFor("Pickup moved").performClick()
        // The order number is derived from the load id and becomes visible once the card is
        // expanded.
        waitFor("ORD-$id")
        rule.onNode(hasText("My Loads") and isSelectable()).assertIsSelected()
    }
}
