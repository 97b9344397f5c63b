/*
 * Draws the label of a NextStep as semibold text in the theme's accent color, invoked like a
 * composable function inside a row.
 */
package com.zenridor.driver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.zenridor.driver.ui.theme.accentColor

internal class LoadCardAccentLabel(
    private val step: NextStep,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            step.label,
            color = accentColor,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
