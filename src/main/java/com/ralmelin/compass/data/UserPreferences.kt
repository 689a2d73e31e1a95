/*
 * Holds the compass settings as one immutable value, with defaults for angle unit, declination
 * handling, haptics, screen wake, damping and theme.
 */
package com.ralmelin.compass.data

import com.ralmelin.compass.ui.theme.ThemeMode

data class UserPreferences(
    val angleUnit: AngleUnit = AngleUnit.DEGREES,
    val trueNorthEnabled: Boolean = false,
    val manualDeclination: Float = 0f,
    val useManualDeclination: Boolean = false,
    val hapticMode: HapticMode = HapticMode.CARDINAL_ONLY,
    val keepScreenOn: Boolean = true,
    val dampingLevel: DampingLevel = DampingLevel.STANDARD,
    val themeMode: ThemeMode = ThemeMode.FOREST_DARK
)
