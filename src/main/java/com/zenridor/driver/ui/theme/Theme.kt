package com.zenridor.driver.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Only a dark scheme is built, so the app ignores the system light or dark setting. Roles not
 * listed keep darkColorScheme defaults.
 */
private val ZenridorColorScheme: ColorScheme = darkColorScheme(
    primary      = AccentColor,
    onPrimary    = InkColor,
    secondary    = AccentDark,
    onSecondary  = InkColor,
    background   = BgColor,
    onBackground = InkColor,
    surface      = SurfaceColor,
    onSurface    = InkColor,
    surfaceVariant = Surface2Color,
    onSurfaceVariant = MutedColor,
    error        = DangerColor,
    onError      = InkColor,
    outline      = BorderColor
)

@Composable
fun ZenridorDriverTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ZenridorColorScheme,
        typography  = ZenridorTypography,
        content     = content
    )
}
