/*
 * Builds Material 3 dark and light color schemes from the app palette and wraps content in
 * MaterialTheme, picking the scheme by the darkTheme flag, which follows the system setting unless
 * a caller passes a value.
 */
package com.ixvonia.xtranslate.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val DarkScheme = darkColorScheme(
    primary = Accent,
    onPrimary = OnSurfaceDark,
    secondary = AccentSoft,
    background = BackgroundDark,
    onBackground = OnSurfaceDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceMutedDark,
)

/**
 * Only primary and secondary are overridden, so every other role keeps the lightColorScheme
 * defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Accent,
    secondary = AccentSoft,
)

@Composable
fun XtranslateTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Typography is the same in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        typography = appTypography,
        content = content,
    )
}
