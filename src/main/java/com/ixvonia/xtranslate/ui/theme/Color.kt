package com.ixvonia.xtranslate.ui.theme

import androidx.compose.ui.graphics.Color

// Dark charcoals: base field plus an elevation ramp so surfaces separate.
val BackgroundDark = Color(0xFF0B0C10)   // base field
val SurfaceDark = Color(0xFF16181D)      // cards / sheets
val SurfaceVariantDark = Color(0xFF1E2127) // chips / fields

// Accent colours.
val Accent = Color(0xFFE64A3B)
/**
 * Also used as the secondary colour in both the dark and light schemes.
 */
val AccentSoft = Color(0xFFFF6B5B) // lighter variant of the accent
/**
 * Also used as onPrimary, so text on accent fills is off-white.
 */
val OnSurfaceDark = Color(0xFFE8EAED) // off-white body text
val OnSurfaceMutedDark = Color(0xFF9AA0A6) // secondary text
