/*
 * Covers the load list and the status flow: dashboard counts, the expanded card, starting a trip
 * with and without location permission, a status change the server refuses, and location fixes
 * uploaded during a tracked trip. Every status change goes through confirmNextStep, which expands
 * the card and answers the confirmation dialog. The tests then check the load stored on the server
 * and the session's set of tracked load ids.
 */
package com.zenridor.driver

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenridor.driver.tracking.TrackingService
import com.zenridor.driver.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoadsTest : AppTest() {

    private fun signInToMyLoads() {
        launch()
        signIn()
        waitFor("Hello, Ana Berg")
        rule.onNodeWithText("My Loads", useUnmergedTree = true).performClick()
    }

    /** Expands the card of [loadNumber], presses its next step and confirms it in the dialog. */
    private fun confirmNextStep(loadNumber: String, step: String) {
        waitFor("Load #$loadNumber").performClick()
        waitFor(step).performClick()
        // Once the dialog opens, the step label appears twice, on the card and on the dialog's
        // button, so the match is narrowed to the node inside the dialog.
        rule.onNode(hasText(step) and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun dashboardCountsLoadsAndListsTheFirstFive() {
        // Six loads are seeded: three active (two assigned, one in transit), two delivered and one
        // cancelled. The dashboard is expected to list only the first five, so LD-4 shows and LD-5
        // must be absent.
        listOf("assigned", "in_transit", "delivered", "delivered", "cancelled", "assigned").forEachIndexed { i, status ->
            stub.addLoad(driverId, "LD-$i", status, "Oslo", "Bergen", "Nordic Foods")
        }
        launch()
        signIn()
        waitFor("Load #LD-4")
        rule.onNodeWithText("ACTIVE LOADS").assertExists()
        rule.onNodeWithText("3").assertExists()   // assigned, in transit, assigned
        rule.onNodeWithText("2").assertExists()   // delivered
        rule.onNodeWithText("IN TRANSIT").assertExists()
        assertTrue(rule.onAllNodes(hasText("Load #LD-5")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aTappedCardShowsItsDetails() {
        val id = stub.addLoad(driverId, "LD-7", "assigned", "Oslo", "Bergen", "Nordic Foods")
        signInToMyLoads()
        waitFor("Nordic Foods")
        waitFor("Load #LD-7").performClick()
        waitFor("ORD-$id")
        // The 10 pieces and 1200 kg come from the single shipment the server attaches to every
        // seeded load. The expected text also fixes how the app formats the weight with a
        // thousands separator.
        rule.onNodeWithText("10 pcs · 1,200 kg").assertExists()
        rule.onNodeWithText("Start trip").assertExists()
    }

    @Test
    fun startingATripWithoutLocationPermissionStillStartsIt() {
        val id = stub.addLoad(driverId, "LD-1", "assigned", "Oslo", "Bergen", "Nordic Foods")
        signInToMyLoads()
        confirmNextStep("LD-1", "Start trip")
        // No location permission was granted in this test. The app must still move the load to
        // in_transit and record it as tracked in the session, as the next two checks require.
        waitFor("Trip started. Location sharing is off")
        assertEquals("in_transit", stub.load(id).status)
        assertEquals(setOf(id), SessionManager(app).trackedLoadIds)
    }

    @Test
    fun aRejectedStatusUpdateShowsTheServersMessage() {
        val id = stub.addLoad(driverId, "LD-1", "assigned", "Oslo", "Bergen", "Nordic Foods")
        signInToMyLoads()
        // The load is taken off the driver after the list has loaded. The card is therefore still
        // on screen, but the server answers the status call with its not-found error, and the
        // stored status must stay assigned.
        stub.unassign(id)
        confirmNextStep("LD-1", "Start trip")
        waitFor("Load not found.")
        assertEquals("assigned", stub.load(id).status)
    }

    @Test
    fun tripLocationsReachTheServerInBatches() {
        // With fine location granted, the app is expected to start TrackingService. Robolectric
        // only records that start, so the test builds and runs the service itself below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val id = stub.addLoad(driverId, "LD-1", "assigned", "Oslo", "Bergen", "Nordic Foods")
        signInToMyLoads()
        confirmNextStep("LD-1", "Start trip")
        waitFor("Your location is shared with dispatch.")

        // The recorded Intent is reused for the service, so the service receives exactly the
        // extras the app passed.
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, TrackingService::class.java), started.component)
        // Robolectric does not run the recorded service, so create and startCommand drive its
        // lifecycle by hand.
        Robolectric.buildService(TrackingService::class.java, started).create().startCommand(0, 1)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Two GPS fixes are fed in, each with 5 m accuracy and stamped with the current wall-clock
        // and elapsed time.
        listOf(59.91 to 10.75, 60.39 to 5.32).forEach { (lat, lng) ->
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))   // the next fix comes later
        }
        // The server appends every batch it receives in order. Exactly two points in the seeded
        // order therefore means each fix arrived once, whether in one batch or two.
        waitUntil { stub.points(id).size == 2 }
        assertEquals(listOf(59.91 to 10.75, 60.39 to 5.32), stub.points(id).map { it.lat to it.lng })
    }
}
