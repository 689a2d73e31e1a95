/*
 * Lists the current reading's sensor details as label and value rows under a title, with a button
 * that hands declination refresh back to the caller. Every value is formatted from the reading on
 * each composition, so the screen shows whatever the latest reading carries, a simulated one
 * included.
 */
package com.ralmelin.compass.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmelin.compass.data.CompassReading
import java.util.Locale

@Composable
fun DiagnosticsScreen(
    reading: CompassReading,
    onRefreshDeclination: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A local helper shared by the three sensor-presence rows.
    fun present(has: Boolean) = if (has) "Present" else "Absent"
    // Numbers use Locale.US so the decimal separator is a point whatever the device locale. A
    // field magnitude of 50 gives "50.0 µT", and a declination of 15.234 gives "+15.23°"; the +
    // flag always prints a sign. The accuracy description row has an empty label, so its text sits
    // under the accuracy value.
    val rows = listOf(
        "Sensor Source" to reading.sensorType.displayName,
        "Vendor" to reading.sensorVendor,
        "Name" to reading.sensorName,
        "Power" to String.format(Locale.US, "%.2f mA", reading.sensorPower),
        "Resolution" to String.format(Locale.US, "%.4f", reading.sensorResolution),
        "Accuracy" to reading.accuracy.label,
        "" to reading.accuracy.description,
        "Field Magnitude" to String.format(Locale.US, "%.1f µT", reading.magneticFieldMagnitude),
        "Raw X / Y / Z" to String.format(
            Locale.US, "%.1f / %.1f / %.1f", reading.rawMagX, reading.rawMagY, reading.rawMagZ
        ),
        "Magnetometer" to present(reading.hasMagnetometer),
        "Rotation Vector" to present(reading.hasRotationVector),
        "Accelerometer" to present(reading.hasAccelerometer),
        "Simulated" to if (reading.isSimulated) "Yes" else "No",
        "Declination" to String.format(Locale.US, "%+.2f°", reading.declination)
    )

    // verticalScroll comes before padding, so the padding scrolls with the rows.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = "Sensor Diagnostics",
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onBackground
        )
        rows.forEach { (label, value) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each label takes 40% of the row width and each value 60%, so values line up in
                // one column even when a label is empty.
                Text(
                    text = label,
                    modifier = Modifier.weight(0.4f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = value,
                    modifier = Modifier.weight(0.6f),
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
        }
        // This only invokes the callback. The diagnostics test sends another sensor event after
        // tapping it, before it looks for the new declination.
        Button(onClick = onRefreshDeclination) {
            Text("Refresh Declination")
        }
    }
}
