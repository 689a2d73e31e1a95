/*
 * Shows a full-screen bubble level, passing only the reading's pitch and roll and the theme flag
 * to BubbleLevelView.
 */
package com.ralmelin.compass.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralmelin.compass.data.CompassReading
import com.ralmelin.compass.ui.components.BubbleLevelView

@Composable
fun LevelScreen(
    reading: CompassReading,
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier
) {
    // Caller modifiers are applied first, then fillMaxSize is always added.
    BubbleLevelView(
        pitch = reading.pitch,
        roll = reading.roll,
        isDarkTheme = isDarkTheme,
        modifier = modifier.fillMaxSize()
    )
}
