/*
 * Renders one load as a tappable card and owns the confirmation step for status changes. LoadCard
 * works out the load's next step and its customer and passes them, with pendingStep, to
 * LoadCardContent. When pendingStep is set, a dialog appears whose confirm button clears it and
 * calls onUpdateStatus with the step's status. RouteRow, DetailRow and StepButtonLabel are small
 * pieces used for the card's content.
 */
package com.zenridor.driver.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenridor.driver.api.models.Load
import com.zenridor.driver.ui.theme.inkColor
import com.zenridor.driver.ui.theme.mutedColor
import com.zenridor.driver.ui.theme.surfaceColor

/**
 * One load in My Loads: tapping it toggles the details. A step other than delivery is confirmed in
 * a dialog before [onUpdateStatus] runs; delivery goes to [onOpenPod] (see LoadCardContent).
 */
@Composable
fun LoadCard(
    load: Load,
    expanded: Boolean,
    updating: Boolean,
    onToggleExpand: () -> Unit,
    onUpdateStatus: (String) -> Unit,
    onOpenPod: () -> Unit
) {
    // Only an assigned or in-transit load has a next step.
    val step = when (load.status) {
        "assigned" -> NextStep(
            "in_transit", "Start trip",
            "Start the trip for load #${load.loadNumber}? Your location will be shared with dispatch."
        )
        "in_transit" -> NextStep(
            "delivered", "Mark delivered",
            "Mark load #${load.loadNumber} as delivered?"
        )
        else -> null
    }
    // The order's customer wins; a load without one shows its first shipment's customer.
    val customer = load.order?.customerName ?: load.shipments?.firstOrNull()?.customerName
    // Holds the step awaiting confirmation; null means no dialog. This is plain remember, so an
    // open dialog is lost when the card leaves composition or the activity is recreated.
    val pendingStep = remember { mutableStateOf<NextStep?>(null) }

    Surface(
        shape = RoundedCornerShape(12.dp),
        color = surfaceColor,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggleExpand)
    ) {
        // pendingStep is passed as the state object itself, so a write to it from the card's
        // content opens the dialog below.
        LoadCardContent(load, expanded, step, updating, onOpenPod, customer, pendingStep).Content()
    }

    // Dismissing, Cancel and confirm all set pendingStep back to null. Only confirm goes on to
    // call onUpdateStatus with the stored status, for example "in_transit" for an assigned load.
    pendingStep.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingStep.value = null },
            text = { Text(pending.confirm, color = mutedColor) },
            confirmButton = {
                TextButton(onClick = {
                    pendingStep.value = null
                    onUpdateStatus(pending.status)
                }) { LoadCardAccentLabel(pending)(this) }
            },
            dismissButton = {
                TextButton(onClick = { pendingStep.value = null }) { Text("Cancel", color = mutedColor) }
            },
            containerColor = surfaceColor
        )
    }
}

@Composable
fun RouteRow(origin: String, destination: String) {
    // Both ends are shown as given, joined by an arrow in a single Text.
    Text("$origin → $destination", color = inkColor, fontSize = 13.sp)
}

@Composable
fun DetailRow(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge. The 12 dp spacer keeps a gap when a long
    // value fills the row, and TextAlign.End keeps wrapped value lines right-aligned.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = mutedColor, fontSize = 12.sp)
        Spacer(Modifier.width(12.dp))
        Text(value, color = inkColor, fontSize = 13.sp, textAlign = TextAlign.End)
    }
}

/** The next-step button's content: a spinner while the update runs, else the step's label. */
@Composable
internal fun RowScope.StepButtonLabel(step: NextStep, isUpdating: Boolean) {
    // Forwards this RowScope to the composable that LoadCardIndicatorOrLabel returns, with the
    // updating flag and the step.
    LoadCardIndicatorOrLabel(isUpdating, step)(this)
}
