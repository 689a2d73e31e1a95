/*
 * Renders the compass tab from one reading. The heading for the user's north reference is
 * formatted in the chosen unit, named by its cardinal point, drawn on the dial and checked for a
 * haptic click, so every part shows the same value. Taps go straight to the view model: the
 * accuracy chip raises the calibration flag, the button toggles the lock, and the slider sets the
 * simulated azimuth; the slider appears only when the reading is simulated. CalibrationDialog is a
 * separate composable that shows an accuracy and closes only through its caller's onDismiss.
 */
package com.ralmelin.compass.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmelin.compass.data.CompassReading
import com.ralmelin.compass.data.SensorAccuracy
import com.ralmelin.compass.data.UserPreferences
import com.ralmelin.compass.ui.components.CompassDial
import com.ralmelin.compass.viewmodel.CompassViewModel
import com.ralmelin.compass.viewmodel.shownHeading

@Composable
fun CompassScreen(
    reading: CompassReading,
    preferences: UserPreferences,
    lockedHeading: Float?,
    isDarkTheme: Boolean,
    viewModel: CompassViewModel,
    modifier: Modifier = Modifier
) {
    // All text, the dial and the haptic check below use this derived heading rather than
    // reading.azimuth. The true-north test expects it to include the declination when True North
    // is on: 100.3 with a manual -20 reads 80°.
    val heading = reading.shownHeading(preferences)
    // Every heading shown is checked for a cardinal point, live or simulated alike.
    LaunchedEffect(heading) { viewModel.checkHapticThreshold(heading) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = preferences.angleUnit.format(heading),
            style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = "${CompassReading.getCardinalDirection(heading)} · ${CompassReading.getCardinalDirectionFull(heading)}",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.tertiary
        )
        Text(
            text = if (preferences.trueNorthEnabled) "True North" else "Magnetic North",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // weight(1f) gives the dial all the height left after the texts and the button row. Pitch
        // and roll are passed as read, while the azimuth is the derived heading.
        CompassDial(
            azimuth = heading,
            pitch = reading.pitch,
            roll = reading.roll,
            lockedHeading = lockedHeading,
            isDarkTheme = isDarkTheme,
            modifier = Modifier.weight(1f)
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This only sets the view model's flag; this composable does not show
            // CalibrationDialog itself.
            AssistChip(
                onClick = { viewModel.setCalibrationDialogVisible(true) },
                label = { Text(reading.accuracy.label) }
            )
            Button(onClick = viewModel::toggleHeadingLock) {
                // The label depends on lockedHeading alone: null means unlocked, and any value, 0°
                // included, means locked.
                Text(if (lockedHeading == null) "Lock Heading" else "Unlock Heading")
            }
        }
        // The locked value is formatted with the current unit, so a unit change re-renders it
        // without locking again.
        if (lockedHeading != null) {
            Text(
                text = "Locked at ${preferences.angleUnit.format(lockedHeading)}",
                color = MaterialTheme.colorScheme.tertiary
            )
        }

        // With no orientation sensor, the user sets the heading.
        if (reading.isSimulated) {
            Text(
                text = "Simulated heading",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The slider reads and writes the raw azimuth, not the shown heading, so with True
            // North on, the text above differs from the slider by the declination. The range ends
            // at 359, so 360 cannot be picked.
            Slider(
                value = reading.azimuth,
                onValueChange = { viewModel.setSimulatedHeading(it) },
                valueRange = 0f..359f
            )
        }
    }
}

/**
 * The Done button and a dismissal outside the dialog call the same onDismiss, so the caller
 * decides when it closes. The test expects Done to clear the view model's calibration flag.
 */
@Composable
fun CalibrationDialog(accuracy: SensorAccuracy, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Calibrate Compass") },
        text = {
            Text(
                "${accuracy.label}: ${accuracy.description}\n\n" +
                    "To calibrate, move the phone slowly in a figure-8 a few times, away from " +
                    "metal objects and electronics."
            )
        }
    )
}
