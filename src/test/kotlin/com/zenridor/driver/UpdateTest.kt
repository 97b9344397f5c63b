/*
 * Checks the update prompt that appears at start, before sign-in. A manifest that is newer but
 * still allowed offers an optional update that Later dismisses. A manifest whose minimum version
 * exceeds the installed build requires the update, shows no Later, and opens the download url in a
 * VIEW intent.
 */
package com.zenridor.driver

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenridor.driver.api.models.AppUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {

    private val url = "https://downloads.example/driver-1.7.apk"

    private fun gone(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    @Test
    fun aNewerBuildIsOfferedAndLaterHidesIt() {
        // versionCode 8 is above the installed build while minVersionCode 7 is not, which makes
        // the update optional.
        stub.update = AppUpdate(versionCode = 8, versionName = "1.7", minVersionCode = 7, url = url)
        launch()
        waitFor("Update available")
        rule.onNodeWithText("Later").performClick()
        rule.waitForIdle()
        assertTrue(gone("Update available"))
    }

    @Test
    fun aRequiredUpdateHasNoLaterAndDownloadOpensItsUrl() {
        // Raising minVersionCode to 8 makes the update required. Taken together, the two tests fix
        // the installed version code at 7.
        stub.update = AppUpdate(versionCode = 9, versionName = "1.8", minVersionCode = 8, url = url)
        launch()
        waitFor("Update required")
        assertTrue(gone("Later"))
        rule.onNodeWithText("Download update").performClick()
        // Robolectric records the started activity instead of opening it, so its action and data
        // can be read back.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
    }
}
