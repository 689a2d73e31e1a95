package com.ralmelin.compass.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder art for the bottom bar: one solid shape per tab on a 24x24 grid, tinted by Icon.
 */
object NavIcons {
    // A needle-like diamond
    val compass: ImageVector = icon("Compass") {
        moveTo(12f, 2f); lineTo(17f, 12f); lineTo(12f, 22f); lineTo(7f, 12f)
    }

    // A flat bar, like a spirit level
    val level: ImageVector = icon("Level") {
        moveTo(2f, 9f); lineTo(22f, 9f); lineTo(22f, 15f); lineTo(2f, 15f)
    }

    // A triangle
    val diagnostics: ImageVector = icon("Diagnostics") {
        moveTo(12f, 3f); lineTo(22f, 21f); lineTo(2f, 21f)
    }

    // A circle
    val settings: ImageVector = icon("Settings") {
        moveTo(2f, 12f); arcToRelative(10f, 10f, 0f, true, true, 20f, 0f)
        arcToRelative(10f, 10f, 0f, true, true, -20f, 0f)
    }

    private fun icon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(fill = SolidColor(Color.Black)) {
                shape()
                close()
            }
            .build()
}
