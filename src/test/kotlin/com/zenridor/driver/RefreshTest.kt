/*
 * Checks how the dashboard picks up server changes. Both the Refresh button and advancing the
 * clock by 30 s announce new loads, the timed poll also brings in new alerts, and a refresh
 * answered with 401 signs the driver out.
 */
package com.zenridor.driver

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.zenridor.driver.utils.SessionManager
import org.junit.Assert.assertFalse
import org.junit.Test

class RefreshTest : AppTest() {

    @Test
    fun theButtonAndThePollAnnounceNewLoadsAndAlerts() {
        stub.addLoad(driverId, "LD-1", "assigned", "Oslo", "Bergen", "Nordic Foods")
        launch()
        signIn()
        waitFor("Load #LD-1")

        stub.addLoad(driverId, "LD-2", "assigned", "Oslo", "Bergen", "Nordic Foods")
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("New load assigned: #LD-2")

        stub.addLoad(driverId, "LD-3", "assigned", "Oslo", "Bergen", "Nordic Foods")
        // The stub answers each request under its own lock, so holding it keeps the poll's
        // requests open while the dashboard is checked: the poll shows no spinner.
        synchronized(stub) {
            rule.mainClock.advanceTimeBy(30_000)
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
        }
        // Leaving the synchronized block releases the lock. The held requests are then answered,
        // and the new load and its announcement appear.
        waitFor("Load #LD-3")
        waitFor("New load assigned: #LD-3")

        stub.addNotification(driverId, "Road closed on E6", "Take the detour")
        // A second 30 s step shows that the poll repeats and that it also fetches notifications.
        rule.mainClock.advanceTimeBy(30_000)
        waitFor("Road closed on E6")
    }

    @Test
    fun aRevokedSessionSignsTheDriverOut() {
        launch()
        signIn()
        waitFor("Hello, Ana Berg")
        // Once every token is cleared, the next authorised call is answered with 401.
        stub.revokeTokens(driverId)
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("You were signed out. Please sign in again.")
        assertFalse(SessionManager(app).isLoggedIn)
    }
}
