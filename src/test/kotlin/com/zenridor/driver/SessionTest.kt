/*
 * Checks the stored session. A relaunch after sign-in goes straight to the loads with no sign-in
 * screen, and logging out both revokes the token on the server and clears it locally.
 */
package com.zenridor.driver

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.zenridor.driver.utils.SessionManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppTest() {

    @Test
    fun aStoredSessionSkipsSignInOnTheNextStart() {
        stub.addLoad(driverId, "LD-1", "assigned", "Oslo", "Bergen", "Nordic Foods")
        // use closes the first activity before the second launch. LD-2 is added between the two
        // launches, so seeing it proves the second start fetched loads with the stored session.
        launch().use {
            signIn()
            waitFor("Hello, Ana Berg")
        }
        stub.addLoad(driverId, "LD-2", "assigned", "Oslo", "Trondheim", "Nordic Foods")
        launch()
        waitFor("Load #LD-2")
        assertTrue(rule.onAllNodes(hasText("Driver sign in")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun signOutRevokesTheTokenAndClearsTheSession() {
        launch()
        signIn()
        waitFor("Hello, Ana Berg")
        rule.onNodeWithContentDescription("Logout").performClick()
        waitFor("Driver sign in")
        // The server may drop the token only after the screen has changed, so its token set is
        // polled instead of being checked once.
        waitUntil { stub.tokens(driverId).isEmpty() }
        assertFalse(SessionManager(app).isLoggedIn)
    }
}
