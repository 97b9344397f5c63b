/*
 * Renders a driver dashboard with a greeting, two count cards and up to five recent loads, all
 * taken from a list the caller has already fetched. DashboardScreen works out the active and
 * delivered counts from each load's status string, then hands the drawing to StatCard,
 * LoadSummaryRow, StatusBadge and EmptyState. The only state it holds is the scroll position. Both
 * filters run again on every recomposition.
 */
package com.zenridor.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenridor.driver.api.models.Load
import com.zenridor.driver.ui.theme.accentColor
import com.zenridor.driver.ui.theme.bgColor
import com.zenridor.driver.ui.theme.dangerColor
import com.zenridor.driver.ui.theme.inkColor
import com.zenridor.driver.ui.theme.mutedColor
import com.zenridor.driver.ui.theme.successColor
import com.zenridor.driver.ui.theme.surfaceColor
import com.zenridor.driver.ui.theme.warningColor

@Composable
fun DashboardScreen(
    driverName: String,
    loads: List<Load>,
    loading: Boolean
) {
    // Any status other than exactly "delivered" or "cancelled" counts as active. The match is
    // case-sensitive, so "Delivered" is counted here even though StatusBadge lowercases before
    // matching.
    val activeLoads   = loads.filter { it.status !in listOf("delivered", "cancelled") }
    // Cancelled loads appear in neither count, so the two cards can add up to fewer than
    // loads.size.
    val deliveredLoads = loads.filter { it.status == "delivered" }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // A blank or whitespace-only name falls back to "Driver", so the greeting never reads
        // "Hello, ".
        Text(
            "Hello, ${driverName.ifBlank { "Driver" }}",
            color = inkColor, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp
        )
        Text("Here's your summary", color = mutedColor, fontSize = 13.sp)

        Spacer(Modifier.height(20.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            // Equal weights split the row width evenly between the two cards. StatCard passes this
            // modifier on to its Surface.
            StatCard("ACTIVE LOADS", "${activeLoads.size}", accentColor, Modifier.weight(1f))
            StatCard("DELIVERED",    "${deliveredLoads.size}", successColor, Modifier.weight(1f))
        }

        Spacer(Modifier.height(24.dp))

        Text(
            "RECENT LOADS", color = mutedColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp
        )
        Spacer(Modifier.height(10.dp))

        // Loading is checked before emptiness, so an empty list that is still being fetched shows
        // the spinner, not the empty message.
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = accentColor)
            }
        } else if (loads.isEmpty()) {
            EmptyState("No loads assigned yet")
        } else {
            // Takes the first five loads in the order the caller supplied, with no sorting here,
            // and includes delivered and cancelled ones. The Spacer also follows the last row.
            loads.take(5).forEach { load ->
                LoadSummaryRow(load)
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

@Composable
fun StatCard(label: String, value: String, valueColor: Color, modifier: Modifier = Modifier) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = surfaceColor,
        modifier = modifier
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(label, color = mutedColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
            Spacer(Modifier.height(6.dp))
            Text(value, color = valueColor, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
        }
    }
}

@Composable
fun LoadSummaryRow(load: Load) {
    Surface(shape = RoundedCornerShape(10.dp), color = surfaceColor) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Load #${load.loadNumber}", color = inkColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The route line shows if either address is non-blank. A null side becomes an
                // empty string, so origin null with destination "B" renders " → B".
                if (!load.originAddress.isNullOrBlank() || !load.destinationAddress.isNullOrBlank()) {
                    Text(
                        "${load.originAddress ?: ""} → ${load.destinationAddress ?: ""}",
                        color = mutedColor, fontSize = 12.sp,
                        maxLines = 1
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            StatusBadge(load.status)
        }
    }
}

@Composable
fun StatusBadge(status: String) {
    // Matching is done on the lowercased status, so "IN_TRANSIT", "In Transit" and "in transit"
    // all get the accent colours. Any unlisted status falls back to the muted pair. Each
    // background is its foreground colour at 15% alpha.
    val (bg, fg) = when (status.lowercase()) {
        "in transit", "in_transit" -> accentColor.copy(alpha = 0.15f) to accentColor
        "assigned"                 -> warningColor.copy(alpha = 0.15f) to warningColor
        "delivered"                -> successColor.copy(alpha = 0.15f) to successColor
        "cancelled"                -> dangerColor.copy(alpha = 0.15f) to dangerColor
        else                       -> mutedColor.copy(alpha = 0.15f) to mutedColor
    }
    // A 99.dp corner radius is larger than half the badge height, so the ends are fully rounded
    // into a pill.
    Surface(shape = RoundedCornerShape(99.dp), color = bg) {
        // The raw status is shown, not the matched key: underscores become spaces and the text is
        // uppercased, so "in_transit" displays as "IN TRANSIT".
        Text(
            status.replace("_", " ").uppercase(),
            color = fg, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}

@Composable
fun EmptyState(text: String) {
    // Only vertical padding applies, which centres the message in a full-width band 32.dp tall
    // above and below, matching the spinner's vertical space.
    Box(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = mutedColor, fontSize = 14.sp)
    }
}
