/*
 * Shows either a small ink-colored spinner or a step's label inside a row, picking between them
 * from the isUpdating flag fixed at construction, and is invoked like a composable function.
 */
package com.zenridor.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenridor.driver.ui.theme.inkColor

internal class LoadCardIndicatorOrLabel(
    private val isUpdating: Boolean,
    private val step: NextStep,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // While an update runs the spinner takes the label's place, so the text stays hidden until
        // a new instance is built with isUpdating false.
        if (isUpdating) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = inkColor,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                step.label,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
