/*
 * Renders the body of one load card from a Load and the flags passed in at construction. It shows
 * a header with the load number, optional customer and status badge, then a route row, and only
 * when expanded, detail rows followed by either a next-step button or a status message. The class
 * keeps no state of its own. Its only write is to the caller-owned pendingStep MutableState, and a
 * delivered step calls onOpenPod instead. Content() must run inside a composition.
 */
package com.zenridor.driver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenridor.driver.api.models.Load
import com.zenridor.driver.ui.theme.accentColor
import com.zenridor.driver.ui.theme.borderColor
import com.zenridor.driver.ui.theme.inkColor
import com.zenridor.driver.ui.theme.mutedColor
import com.zenridor.driver.ui.theme.successColor

/**
 * Body of a load card: header, route, and (when expanded) details plus the
 * next-step action.
 * All rendering is done in the composable Content() function.
 */
internal class LoadCardContent(
    private val load: Load, private val isExpanded: Boolean, private val step: NextStep?,
    private val isUpdating: Boolean, private val onOpenPod: () -> Unit,
    private val customer: String?, private val pendingStep: MutableState<NextStep?>
) {

    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the text column all width left over after the badge, so the
                // badge keeps its own size at the right edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "Load #${load.loadNumber}",
                        color = inkColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A null or blank customer hides this line; the isNullOrBlank check also lets
                    // the compiler treat customer as a non-null String below.
                    if (!customer.isNullOrBlank()) {
                        Text(text = customer, color = mutedColor, fontSize = 12.sp)
                    }
                }
                StatusBadge(status = load.status)
            }

            // Location-sharing note for in_transit loads
            if (load.status == "in_transit") {
                // Shown only when the status string equals "in_transit" exactly.
                Text(
                    text = "📍 Sharing location with dispatch",
                    modifier = Modifier.padding(top = 4.dp),
                    color = successColor,
                    fontSize = 11.sp
                )
            }

            // Route
            if (!load.originAddress.isNullOrBlank() || !load.destinationAddress.isNullOrBlank()) {
                // The route appears when at least one address is non-blank; a null address is
                // passed to RouteRow as an empty string.
                Spacer(Modifier.height(10.dp))
                RouteRow(
                    origin = load.originAddress ?: "",
                    destination = load.destinationAddress ?: ""
                )
            }

            // Expanded section
            if (isExpanded) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), thickness = 1.dp, color = borderColor)

                // Each detail row is skipped when its value is null or blank, so the expanded
                // section may show no rows at all.
                load.pickupDate?.takeIf { it.isNotBlank() }?.let { DetailRow("Pickup", it) }
                load.deliveryDate?.takeIf { it.isNotBlank() }?.let { DetailRow("Delivery", it) }
                load.order?.orderNumber?.takeIf { it.isNotBlank() }?.let { DetailRow("Order", it) }
                load.carrier?.takeIf { it.isNotBlank() }?.let { DetailRow("Carrier", it) }
                // Joins plate, type and "make model" with " · ". For example, plate "AB12", a null
                // type, make "Volvo" and a null model give "AB12 · Volvo". If every part is null,
                // the row still appears with an empty value.
                load.vehicle?.let { v ->
                    val parts = listOf(v.plateNumber, v.type, listOfNotNull(v.make, v.model).joinToString(" ").takeIf { it.isNotBlank() })
                    DetailRow("Vehicle", parts.filterNotNull().joinToString(" · "))
                }
                // A shipment without a number adds an empty entry, so shipments S1, null and S3
                // give "S1, , S3".
                load.shipments?.takeIf { it.isNotEmpty() }?.let { shipments ->
                    val ids = shipments.joinToString(", ") { it.shipmentNumber ?: "" }
                    DetailRow("Shipments", ids)
                    // Null pieces and weights that are null or cannot be parsed as numbers each
                    // count as zero.
                    val totalPieces = shipments.sumOf { it.pieces ?: 0 }
                    val totalWeight = shipments.sumOf { it.weight?.toDoubleOrNull() ?: 0.0 }
                    if (totalPieces > 0 || totalWeight > 0.0) {
                        // Pieces of 12 and weights "1200.4" and "300" give "12 pcs · 1,500 kg".
                        // %,.0f rounds and groups digits by the default locale. The unit comes
                        // from the first shipment only and falls back to "kg".
                        val cargo = listOfNotNull(
                            if (totalPieces > 0) "$totalPieces pcs" else null,
                            if (totalWeight > 0.0) "%,.0f %s".format(totalWeight, shipments.first().weightUnit ?: "kg") else null
                        ).joinToString(" · ")
                        DetailRow("Cargo", cargo)
                    }
                }
                load.notes?.takeIf { it.isNotBlank() }?.let { DetailRow("Notes", it) }

                Spacer(Modifier.height(14.dp))

                // Next-step button: a "delivered" step opens the POD flow,
                // any other step is stored as the pending step.
                if (step != null) {
                    // The button is disabled while isUpdating. A delivered step gets the success
                    // color, but when disabled it uses the faded accent color like any other step.
                    Button(
                        onClick = {
                            if (step.status == "delivered") onOpenPod()
                            else pendingStep.value = step
                        },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        enabled = !isUpdating,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (step.status == "delivered") successColor else accentColor,
                            contentColor = inkColor,
                            disabledContainerColor = accentColor.copy(alpha = 0.4f),
                            disabledContentColor = inkColor.copy(alpha = 0.4f)
                        )
                    ) {
                        // Receives isUpdating so the label can reflect an update in progress.
                        StepButtonLabel(step, isUpdating)
                    }
                } else {
                    // No next step — informational footer
                    val msg = when (load.status) {
                        "delivered" -> "Delivered — no further action needed."
                        "cancelled" -> "This load was cancelled by dispatch."
                        else        -> "Waiting for dispatch."
                    }
                    // Any status other than "delivered" or "cancelled" shows the waiting message.
                    Text(text = msg, color = mutedColor, fontSize = 12.sp)
                }
            }
        }
    }
}
