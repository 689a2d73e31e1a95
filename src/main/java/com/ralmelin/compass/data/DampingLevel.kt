/*
 * Pairs each damping option's display title with an alpha, from 1.0 for NONE down to 0.08 for
 * HIGH.
 */
package com.ralmelin.compass.data

enum class DampingLevel(val title: String, val alpha: Float) {
    NONE("Instant (No filter)", 1.0f),
    LIGHT("Light Smoothing", 0.35f),
    STANDARD("Standard (Recommended)", 0.18f),
    HIGH("High Damping (Steadier)", 0.08f)
}
