/*
 * Seeds three loads in different states plus one alert, launches the app and saves two PNG
 * screenshots: one of the sign-in screen and one after signing in. NATIVE graphics mode is what
 * lets screenshot copy real pixels from the window.
 */
package com.zenridor.driver

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README), not a test: MainActivity as Android starts it, under Robolectric, against
 * the stub server seeded with company "acme", driver ana@acme.test / secret and a few loads. It
 * screenshots the sign-in screen, signs in as a driver would and screenshots what follows.
 * Run it with: mvn -B -ntp test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        stub.addLoad(driverId, "LD-1001", "assigned", "Oslo terminal", "Bergen port", "Nordic Foods")
        stub.addLoad(driverId, "LD-1002", "in_transit", "Drammen", "Stavanger", "Fjord Timber")
        stub.addLoad(driverId, "LD-0998", "delivered", "Hamar", "Oslo terminal", "Nordic Foods")
        stub.addNotification(driverId, "New load assigned", "LD-1001 leaves tomorrow at 06:00")
        val scenario = launch()
        waitFor("Driver sign in")
        scenario.onActivity { screenshot(it, "sign-in") }
        signIn()
        waitFor("Hello, Ana Berg")
        // The test also waits for the in-transit load, so the list has loaded before the second
        // screenshot is taken.
        waitFor("Load #LD-1002")
        scenario.onActivity { screenshot(it, "signed-in") }
    }

    /** captureToImage() times out under Robolectric; PixelCopy of the window works in NATIVE mode. */
    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // -1 is not a PixelCopy result code, so the check fails if the callback never ran.
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        // The callback is posted to the main looper, which Robolectric keeps paused. Idling the
        // looper runs the callback before result is checked.
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        // The path is relative to the working directory, which under Maven is the module folder.
        val out = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of MainActivity: ${out.absolutePath}")
    }
}
