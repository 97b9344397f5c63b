/*
 * Checks sign-in. A company code with spaces and capitals is trimmed and lowercased before it is
 * stored. The token the server issued is kept in the session, and each failure path shows its own
 * message.
 */
package com.zenridor.driver

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zenridor.driver.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {

    @Test
    fun signsInAndShowsTheDriversLoads() {
        stub.addLoad(driverId, "LD-1", "assigned", "Oslo", "Bergen", "Nordic Foods")
        launch()
        rule.onNodeWithText("Driver sign in").assertExists()
        // The spaced, upper-case code must still match the lowercase company seeded in AppTest.
        signIn(company = " ACME ")
        waitFor("Hello, Ana Berg")
        waitFor("Load #LD-1")
        val session = SessionManager(app)
        assertEquals("acme", session.companyCode)
        assertTrue(stub.tokens(driverId).contains(session.token))
    }

    @Test
    fun showsEachSignInError() {
        launch()
        rule.onNodeWithText("Sign in").performClick()
        waitFor("All fields are required.")
        // From here on, each step fixes one error and introduces the next: a wrong password, then
        // an unknown company, then a stopped server.
        signIn(password = "wrong")
        waitFor("Invalid email or password.")
        rule.onNodeWithText("Password").performTextReplacement("secret")
        rule.onNodeWithText("Company code").performTextReplacement("nowhere")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Company not found. Check your company code.")
        rule.onNodeWithText("Company code").performTextReplacement("acme")
        // Stopping the server makes the next request fail to connect, which must produce the
        // connection message.
        stub.shutdown()
        rule.onNodeWithText("Sign in").performClick()
        waitFor("No connection to the server.")
    }
}
