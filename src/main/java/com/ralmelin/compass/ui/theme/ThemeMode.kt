/*
 * Sets how AppTheme picks its scheme: follow the device, or force dark or light.
 */
package com.ralmelin.compass.ui.theme

enum class ThemeMode { SYSTEM, FOREST_DARK, IVORY_LIGHT }
