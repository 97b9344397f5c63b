package com.zenridor.driver.ui.theme

import androidx.compose.ui.graphics.Color

// Zenridor Driver colour palette
val BgColor        = Color(0xFF0F1117)
val SurfaceColor   = Color(0xFF1A1D27)
val Surface2Color  = Color(0xFF222636)
val InkColor       = Color(0xFFF1F3F9)
val MutedColor     = Color(0xFF8B90A7)
val AccentColor    = Color(0xFF6366F1)
val AccentDark     = Color(0xFF4F52D4)
val SuccessColor   = Color(0xFF22C55E)
val WarningColor   = Color(0xFFF59E0B)
val DangerColor    = Color(0xFFEF4444)
/**
 * Alpha 0x14 is 20 of 255, about 8% opaque white, so borders tint the surface beneath.
 */
val BorderColor    = Color(0x14FFFFFF)
