/*
 * Builds a dark Material 3 colour scheme from the palette constants and wraps content in
 * MaterialTheme with it and ZenridorTypography, so composables read colours through
 * MaterialTheme.colorScheme.
 */
package com.zenridor.driver.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Every on* role uses inkColor except onSurfaceVariant, which takes the muted tone. Roles not set
 * here keep the darkColorScheme defaults.
 */
private val ZenridorColorScheme: ColorScheme = darkColorScheme(
    primary      = accentColor,
    onPrimary    = inkColor,
    secondary    = accentDark,
    onSecondary  = inkColor,
    background   = bgColor,
    onBackground = inkColor,
    surface      = surfaceColor,
    onSurface    = inkColor,
    surfaceVariant = surface2Color,
    onSurfaceVariant = mutedColor,
    error        = dangerColor,
    onError      = inkColor,
    outline      = borderColor
)

@Composable
fun ZenridorDriverTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ZenridorColorScheme,
        typography  = ZenridorTypography,
        content     = content
    )
}
