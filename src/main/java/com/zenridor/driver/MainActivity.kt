package com.zenridor.driver

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.zenridor.driver.push.Push
import com.zenridor.driver.ui.theme.ZenridorDriverTheme

class MainActivity : ComponentActivity() {
    // Load id parsed from the intent's "load_id" extra (on create or onNewIntent).
    // ZenridorDriverApp clears it once it has been handled.
    private val pushLoadId = mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Push.ensureChannel(this)
        readPushExtra(intent)
        setContent {
            ZenridorDriverTheme {
                ZenridorDriverApp(
                    pushLoadId = pushLoadId.value,
                    onPushLoadHandled = { pushLoadId.value = null }
                )
            }
        }
    }

    /**
     * A reused activity gets its new intent here rather than in onCreate, so the extra is read
     * again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readPushExtra(intent)
    }

    private fun readPushExtra(intent: Intent?) {
        val id = intent?.getStringExtra("load_id")?.toIntOrNull()
        // Only a parseable id is stored; a missing or non-numeric extra leaves any pending id
        // untouched.
        if (id != null) pushLoadId.value = id
    }
}
