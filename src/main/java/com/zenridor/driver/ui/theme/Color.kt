/*
 * Defines the app's dark palette as ARGB colour constants, which the theme maps onto Material 3
 * colour roles.
 */
package com.zenridor.driver.ui.theme

import androidx.compose.ui.graphics.Color

// Zenridor Driver colour palette
val bgColor        = Color(0xFF0F1117)
val surfaceColor   = Color(0xFF1A1D27)
val surface2Color  = Color(0xFF222636)
val inkColor       = Color(0xFFF1F3F9)
val mutedColor     = Color(0xFF8B90A7)
val accentColor    = Color(0xFF6366F1)
val accentDark     = Color(0xFF4F52D4)
val successColor   = Color(0xFF22C55E)
val warningColor   = Color(0xFFF59E0B)
val dangerColor    = Color(0xFFEF4444)
/**
 * The alpha byte 0x14 (about 8% opacity) makes this a faint white overlay for outlines.
 */
val borderColor    = Color(0x14FFFFFF)
