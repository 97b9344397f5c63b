/*
 * Base class for every UI test. Before each test it starts the local server, seeds one company and
 * one driver, and re-initialises Firebase. After each test it closes the launched activity and
 * then stops the server. Subclasses call launch, then signIn, and then synchronise either on
 * screen text with waitFor or on any other state with waitUntil. Both helpers keep polling up to a
 * ten-second timeout.
 */
package com.zenridor.driver

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.zenridor.driver.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs MainActivity as Android would start it, against the stub server seeded with company "acme"
 * and one driver; Firebase is initialised as its provider would on a device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    /**
     * An empty compose rule is used because each test launches the activity itself through
     * ActivityScenario, which lets a test pass its own Intent.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    protected val stub = StubServer()
    protected var driverId = 0
    protected val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStub() {
        stub.start()
        stub.addCompany("acme")
        // The id is kept so tests can seed loads and notifications for this driver and read back
        // the server's per-driver records.
        driverId = stub.addDriver("acme", "Ana Berg", "ana@acme.test", "secret")
        // Clearing first makes initializeApp build the default instance for this test's
        // Application instead of keeping one created in an earlier test.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
    }

    /** Closed after each test, so no earlier test's activity keeps the compose clock running. */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeAppAndStub() {
        // scenario is null when a test never called launch.
        scenario?.close()
        stub.shutdown()
    }

    /**
     * The scenario is remembered so closeAppAndStub can close it. A second launch in the same test
     * replaces the reference, so an earlier scenario must be closed by the test itself, as
     * SessionTest does with use.
     */
    protected fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    /**
     * Fields are found by their label text. Nothing here waits after the click, so callers follow
     * with waitFor on the screen they expect. The defaults match the driver seeded in startStub.
     */
    protected fun signIn(company: String = "acme", email: String = "ana@acme.test", password: String = "secret") {
        rule.onNodeWithText("Company code").performTextInput(company)
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    /** Waits for a node with [text] (a substring) to appear, and returns it. */
    protected fun waitFor(text: String, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
        // The helper checks for at least one match before returning, because acting on onNode
        // fails at once if the node is not there yet. The returned interaction still fails when
        // used if several nodes contain the text.
        rule.waitUntil(timeoutMillis) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(text, substring = true))
    }

    /** Waits for [condition], letting the app's main thread run what the server's answers queued. */
    protected fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        rule.waitUntil(timeoutMillis) { rule.waitForIdle(); condition() }
}
