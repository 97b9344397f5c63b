/*
 * Shows the driver's alerts as a list of tappable rows, each with a title, an optional body and
 * the creation time as received. The caller passes the list and the loading flag, and receives the
 * tapped DriverNotification through onOpenLoad. Nothing here marks an alert read, so the dot and
 * bold title change only when the caller supplies that alert with readAt set.
 */
package com.zenridor.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenridor.driver.R
import com.zenridor.driver.api.models.DriverNotification
import com.zenridor.driver.ui.theme.accentColor
import com.zenridor.driver.ui.theme.bgColor
import com.zenridor.driver.ui.theme.inkColor
import com.zenridor.driver.ui.theme.mutedColor
import com.zenridor.driver.ui.theme.surfaceColor

/**
 * The driver's alerts in the order the server gives them; an unread one (readAt null) carries a dot
 * and a bold title. Every alert is tappable; the caller decides what a tap opens.
 */
@Composable
fun NotificationsScreen(
    notifications: List<DriverNotification>,
    isLoading: Boolean,
    onOpenLoad: (DriverNotification) -> Unit
) {
    // Unlike My Loads, loading hides the list even when alerts are already there, so every refresh
    // shows the spinner in their place.
    if (isLoading) {
        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = accentColor)
        }
    } else if (notifications.isEmpty()) {
        EmptyState(stringResource(R.string.label_no_notifications))
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(bgColor),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows are keyed by id, which must be unique within the list because LazyColumn
            // rejects duplicate keys. The keys also keep each row's state with its alert when the
            // order changes.
            items(notifications, key = { it.id }) { n ->
                val unread = n.readAt == null
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = surfaceColor,
                    modifier = Modifier.fillMaxWidth().clickable { onOpenLoad(n) }
                ) {
                    // Top alignment and the 6 dp top padding move the 8 dp dot down beside the
                    // title's first line rather than the middle of the row.
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                        if (unread) {
                            Box(Modifier.padding(top = 6.dp).size(8.dp).background(accentColor, CircleShape))
                            Spacer(Modifier.width(10.dp))
                        }
                        // weight(1f) gives the text the width left after the dot, so long titles
                        // wrap instead of pushing past the row.
                        Column(Modifier.weight(1f)) {
                            Text(
                                n.title, color = inkColor, fontSize = 14.sp,
                                fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal
                            )
                            // A null or blank body is skipped entirely rather than shown as an
                            // empty line.
                            if (!n.body.isNullOrBlank()) Text(n.body, color = mutedColor, fontSize = 13.sp)
                            // createdAt is printed as the server's string, without parsing or
                            // formatting. A null value shows no date line.
                            n.createdAt?.let { Text(it, color = mutedColor, fontSize = 11.sp) }
                        }
                    }
                }
            }
        }
    }
}
