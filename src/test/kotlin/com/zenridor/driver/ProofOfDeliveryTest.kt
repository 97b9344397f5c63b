/*
 * Checks the proof-of-delivery form on an in-transit load. The form's own validation messages come
 * before any upload. Either a signature drawn on the pad or a camera photo completes the delivery,
 * after which the server holds the recipient, the second text field and the photo and signature
 * flags, and marks the load delivered. The session's tracked ids are compared before and after, to
 * show that delivering one load stops tracking only that load.
 */
package com.zenridor.driver

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.zenridor.driver.stub.Pod
import com.zenridor.driver.utils.SessionManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProofOfDeliveryTest : AppTest() {

    /**
     * The helper starts from the main shell, so sign-in must already have finished.
     */
    private fun openPod(loadNumber: String) {
        rule.onNodeWithText("My Loads", useUnmergedTree = true).performClick()
        waitFor("Load #$loadNumber").performClick()
        waitFor("Mark delivered").performClick()
        waitFor("Proof of delivery")
    }

    private fun confirm() = rule.onNodeWithText("Confirm delivery").performClick()

    @Test
    fun aSignatureDeliversTheLoadAfterTheAppsOwnChecks() {
        val id = stub.addLoad(driverId, "LD-1", "in_transit", "Oslo", "Bergen", "Nordic Foods")
        val other = stub.addLoad(driverId, "LD-2", "in_transit", "Oslo", "Bergen", "Nordic Foods")
        launch()
        signIn()
        // Both loads are in transit, so the app is expected to track both after sign-in. Waiting
        // for that first lets the final check show that delivery removed only LD-1.
        waitUntil { SessionManager(app).trackedLoadIds == setOf(id, other) }
        openPod("LD-1")
        // The form is confirmed twice with missing input: first with no recipient name, then with
        // no photo or signature. Each attempt must show the app's own message.
        confirm()
        waitFor("Enter the name of the person who received the delivery.")
        rule.onNodeWithText("Recipient name").performTextInput("Kari Nord")
        confirm()
        waitFor("Add a delivery photo or the recipient's signature.")

        rule.onNodeWithText("Recipient title").performTextInput("Warehouse lead")
        // One swipe across the pad is enough to give the signature part bytes, and that is all the
        // server records about it.
        rule.onNodeWithContentDescription("Signature pad").performTouchInput { swipeRight() }
        confirm()
        waitFor("Delivery completed. Proof of delivery sent to dispatch.")
        // The server keeps the multipart notes part as the second field, so the title typed above
        // must reach it under that part.
        assertEquals(Pod("Kari Nord", "Warehouse lead", photo = false, signature = true), stub.pod(id))
        assertEquals("delivered", stub.load(id).status)
        // No text containing "Proof of delivery" may remain, which means the form has closed after
        // the successful upload.
        assertTrue(rule.onAllNodes(hasText("Proof of delivery")).fetchSemanticsNodes().isEmpty())
        assertEquals(setOf(other), SessionManager(app).trackedLoadIds)
    }

    @Test
    fun aPhotoFromTheCameraDeliversTheLoad() {
        val id = stub.addLoad(driverId, "LD-1", "in_transit", "Oslo", "Bergen", "Nordic Foods")
        val scenario = launch()
        signIn()
        waitFor("Hello, Ana Berg")
        openPod("LD-1")
        rule.onNodeWithText("Recipient name").performTextInput("Kari Nord")
        rule.onNodeWithText("Take delivery photo").performClick()

        // The camera app, as the host: it writes the picture behind the given uri (the app's cache
        // file) and answers RESULT_OK.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
            // The last path segment of the output uri names the file inside the app's pod cache
            // folder. A 64x48 JPEG is written there so the app finds real bytes.
            val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            File(app.cacheDir, "pod/" + uri.lastPathSegment).outputStream().use {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // An empty result Intent is passed back because the capture action returns no data
            // when an output uri was given.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        }
        waitFor("Delivery photo added")
        confirm()
        waitFor("Delivery completed.")
        // No title was entered, so the second field is null. The photo flag is set and the
        // signature flag is not.
        assertEquals(Pod("Kari Nord", null, photo = true, signature = false), stub.pod(id))
        // LD-1 was the only in-transit load, so no tracked id may remain.
        assertTrue(SessionManager(app).trackedLoadIds.isEmpty())
    }
}
