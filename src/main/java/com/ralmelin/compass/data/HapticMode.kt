/*
 * Lists the haptic feedback choices, each carrying only a display title.
 */
package com.ralmelin.compass.data

enum class HapticMode(val title: String) {
    CARDINAL_ONLY("North / Cardinal points only"),
    CARDINAL_AND_INTERCARDINAL("Cardinal & Intercardinal (45°)"),
    OFF("Disabled")
}
