/*
 * Enumerates four tabs, each carrying a display label; declaration order sets each ordinal.
 */
package com.ralmelin.compass.viewmodel

enum class CompassTab(val label: String) {
    COMPASS("Compass"),
    LEVEL("Horizon Level"),
    DIAGNOSTICS("Diagnostics"),
    SETTINGS("Settings")
}
