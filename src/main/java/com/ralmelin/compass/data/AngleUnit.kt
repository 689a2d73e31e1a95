/*
 * Each unit pairs a settings label with a suffix. format wraps any azimuth into [0, 360) before
 * converting it, so negative or large input still prints in range.
 */
package com.ralmelin.compass.data

import java.util.Locale

enum class AngleUnit(val label: String, val symbol: String) {
    DEGREES("Degrees (0-359°)", "°"),
    NATO_MILS("NATO Mils (0-6400)", " mils"),
    RADIANS("Radians (0-2π)", " rad");

    fun format(azimuthDegrees: Float): String {
        // For example, -90 becomes (-90 + 360) % 360 = 270 and 725 becomes 5. toInt truncates, so
        // 90° formats as 1600 mils.
        val normalized = (azimuthDegrees % 360f + 360f) % 360f // Ensure strictly [0, 360)
        return when (this) {
            DEGREES -> "${normalized.toInt()}$symbol"
            NATO_MILS -> {
                // 360 deg = 6400 mils
                val mils = (normalized / 360f * 6400f).toInt()
                "$mils$symbol"
            }
            RADIANS -> {
                String.format(Locale.US, "%.2f$symbol", Math.toRadians(normalized.toDouble()))
            }
        }
    }
}
