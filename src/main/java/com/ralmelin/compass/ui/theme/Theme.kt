/*
 * Picks one of two fixed Material 3 color schemes from a ThemeMode and wraps the content in
 * MaterialTheme with it. Both schemes are built once from the palette colors, and AppTheme only
 * chooses between them, so no scheme is rebuilt on recomposition. SYSTEM follows the device's dark
 * setting, while the other modes force one scheme.
 */
package com.ralmelin.compass.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The dark scheme uses forest-green backgrounds and surfaces with ivory text; its error and
 * onError colors match the light scheme.
 */
private val ForestDarkColorScheme = darkColorScheme(
    primary                = ForestPrimaryLight,      // 🌲 Light forest green accent
    onPrimary              = IvoryBackground,
    primaryContainer       = ForestDarkContainer,
    onPrimaryContainer     = IvoryBackground,
    secondary              = ForestSecondary,
    onSecondary            = ForestBlack,
    secondaryContainer     = ForestDarkSurfaceVariant,
    onSecondaryContainer   = IvoryBackground,
    tertiary               = MarineGold,
    onTertiary             = ForestBlack,
    tertiaryContainer      = MarineGoldDark,
    onTertiaryContainer    = IvoryBackground,
    background             = ForestBlack,
    onBackground           = IvoryBackground,
    surface                = ForestDarkSurface,
    onSurface              = IvoryBackground,
    surfaceVariant         = ForestDarkSurfaceVariant,
    onSurfaceVariant       = ForestSage,
    error                  = CardinalCrimson,
    onError                = Color.White,
    outline                = ForestDarkContainer
)

/**
 * The light scheme uses ivory surfaces with dark forest text, and its outline is IvoryBorder
 * rather than a container color.
 */
private val ForestIvoryLightColorScheme = lightColorScheme(
    primary                = ForestPrimary,           // 🌲 Deep forest green
    onPrimary              = IvoryBackground,
    primaryContainer       = IvoryContainer,
    onPrimaryContainer     = ForestBlack,
    secondary              = ForestPrimaryLight,
    onSecondary            = IvoryBackground,
    secondaryContainer     = IvorySurfaceVariant,
    onSecondaryContainer   = ForestDarkSurface,
    tertiary               = MarineGoldDark,
    onTertiary             = IvoryBackground,
    tertiaryContainer      = IvorySurface,
    onTertiaryContainer    = ForestBlack,
    background             = IvoryBackground,
    onBackground           = ForestDarkSurface,
    surface                = IvorySurface,
    onSurface              = ForestDarkSurface,
    surfaceVariant         = IvorySurfaceVariant,
    onSurfaceVariant       = ForestPrimary,
    error                  = CardinalCrimson,
    onError                = Color.White,
    outline                = IvoryBorder
)

/**
 * The default is FOREST_DARK, not SYSTEM, so a caller that passes no mode gets the dark scheme
 * even on a light-themed device.
 */
@Composable
fun AppTheme(
    themeMode: ThemeMode = ThemeMode.FOREST_DARK,
    content: @Composable () -> Unit
) {
    val useDark = when (themeMode) {
        // Only SYSTEM reads the device setting. The when covers every enum value, so a new mode
        // needs its own branch here.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.FOREST_DARK -> true
        ThemeMode.IVORY_LIGHT -> false
    }
    val colorScheme = if (useDark) ForestDarkColorScheme else ForestIvoryLightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
