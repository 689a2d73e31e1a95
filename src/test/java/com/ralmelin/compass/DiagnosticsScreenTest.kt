/*
 * Checks the diagnostics tab against readings from fake sensors under Robolectric. It covers the
 * identity, field strength and raw axes of a fused sensor, the simulated source when no sensor
 * exists, and the declination after the refresh button picks up a location set after launch.
 */
package com.ralmelin.compass

import android.Manifest
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun text(value: String) = compose.onNodeWithText(value)

    @Test
    fun showsTheSensorDetailsOfTheReading() {
        launchApp(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD)
        text("Diagnostics").performClick()
        sendEvent(Sensor.TYPE_MAGNETIC_FIELD, floatArrayOf(30f, 0f, 40f))
        sendRotation(10f, times = 1)
        text("Rotation Vector (Fused)").assertExists()
        text("Test sensor ${Sensor.TYPE_ROTATION_VECTOR}").assertExists()
        // The field (30, 0, 40) has magnitude √(30² + 40²) = 50, shown as "50.0 µT".
        text("50.0 µT").assertExists()
        text("30.0 / 0.0 / 40.0").assertExists()
        // "No" is the Simulated row, because a rotation vector sensor exists.
        text("No").assertExists()

        // A location that arrives after the start is taken up by the refresh control.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = -33.9; longitude = 151.2 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
        text("Refresh Declination").performScrollTo().performClick()
        sendRotation(10f, times = 1)
        // Altitude 0 matches the location, which sets none. The expected text uses the screen's
        // own "%+.2f°" format.
        val declination = GeomagneticField(-33.9f, 151.2f, 0f, System.currentTimeMillis()).declination
        text(String.format(Locale.US, "%+.2f°", declination)).performScrollTo().assertExists()
    }

    @Test
    fun withoutSensorsTheReadingIsSimulated() {
        launchApp()
        text("Diagnostics").performClick()
        text("Virtual / Simulated Sensor").assertExists()
        // "Yes" is the Simulated row when no sensor is present.
        text("Yes").assertExists()
    }
}
