/*
 * Drives the whole app under Robolectric through the compass tab. Each test launches the activity
 * with a chosen set of fake sensors, feeds sensor events or moves the simulated-heading slider,
 * then checks the text, the drawn dial, the vibrator or the view model's state. Settings are
 * changed through the real settings tab, and each change is awaited on the view model's
 * preferences before the next step, because the save lands after the click returns.
 */
package com.ralmelin.compass

import android.Manifest
import android.graphics.PointF
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.VibratorManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.ralmelin.compass.data.AngleUnit
import com.ralmelin.compass.data.HapticMode
import com.ralmelin.compass.ui.theme.CardinalCrimsonDark
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class CompassScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun text(value: String) = compose.onNodeWithText(value)

    /**
     * This targets the single node that supports SetProgress, the simulated-heading Slider, so
     * tests that use it launch with no sensors. The value is set directly rather than dragged, and
     * waitForIdle lets the new state reach the screen.
     */
    private fun setSimulatedHeading(heading: Float) {
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(heading) }
        compose.waitForIdle()
    }

    @Test
    fun rotationVectorEventsTurnTheHeading() {
        launchApp(Sensor.TYPE_ROTATION_VECTOR)
        sendRotation(90.3f)
        // 90.3 reads "90°". 200.3 falls in SSW, which spans 191.25 to 213.75, and reads "200°".
        text("90°").assertExists()
        text("E · East").assertExists()
        text("Magnetic North").assertExists()
        sendRotation(200.3f)
        text("200°").assertExists()
        text("SSW · South-Southwest").assertExists()
    }

    @Test
    fun smoothingTakesTheShortWayAcrossNorth() {
        launchApp(Sensor.TYPE_ROTATION_VECTOR)
        sendRotation(350f, times = 1)
        // One Standard (0.18) step from 350 toward 10 averages the directions: 353.6, not 288.8.
        sendRotation(10f, times = 1)
        // The assertion expects 353.6 to read 353°, so the degree text drops the fraction rather
        // than rounding up.
        text("353°").assertExists()
    }

    @Test
    fun accelerometerAndMagnetometerGiveTheHeadingWithoutRotationVector() {
        launchApp(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        // Gravity along +z means the device lies flat and face up.
        sendEvent(Sensor.TYPE_ACCELEROMETER, floatArrayOf(0f, 0f, 9.81f))
        // North lies along the device's -x: the top of the device points east.
        sendEvent(Sensor.TYPE_MAGNETIC_FIELD, floatArrayOf(-30f, 0f, -40f))
        text("90°").assertExists()
        text("E · East").assertExists()
    }

    @Test
    fun withoutSensorsTheUserSetsTheHeading() {
        launchApp()
        text("Simulated heading").assertExists()
        setSimulatedHeading(123.4f)
        // 123.4 lies in ESE, which spans 101.25 to 123.75, and reads "123°".
        text("123°").assertExists()
        text("ESE · East-Southeast").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun dialTurnsTheShortWayAcrossNorth() {
        val scenario = launchApp()
        // Where the needle points: the centre of its dark crimson half, the only one on screen.
        fun needle(): PointF {
            val bitmap = scenario.capture()
            val sum = PointF()
            var count = 0
            // Only exact colour matches count, so blended edge pixels are left out of the mean.
            for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
                if (bitmap.getPixel(x, y) == CardinalCrimsonDark.toArgb()) { sum.offset(x.toFloat(), y.toFloat()); count++ }
            }
            return PointF(sum.x / count, sum.y / count)
        }
        setSimulatedHeading(10f)
        val at10 = needle()
        setSimulatedHeading(350f)
        val at350 = needle()
        // The test clock stops advancing by itself, so the turn toward 10° runs only for the 48 ms
        // advanced next instead of finishing.
        compose.mainClock.autoAdvance = false
        setSimulatedHeading(10f)
        compose.mainClock.advanceTimeBy(48)
        // Part way through its turn from 350° to 10° the needle lies between them, not round by the south.
        val turning = needle()
        val between = PointF((at10.x + at350.x) / 2, (at10.y + at350.y) / 2)
        // A needle swinging via the south would sit near the bottom, far from the midpoint of the
        // 10° and 350° positions near the top. The check requires the mid-turn needle to be closer
        // to that midpoint than the two end positions are to each other.
        assertTrue(hypot(turning.x - between.x, turning.y - between.y) < hypot(at10.x - at350.x, at10.y - at350.y))
    }

    @Test
    fun trueNorthAddsTheDeclinationOfTheLastLocationOrTheManualOne() {
        // The fix is stored as the GPS last known location before launch, so it is already there
        // when the app starts.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.6; longitude = -122.3; altitude = 50.0; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        val scenario = launchApp(Sensor.TYPE_ROTATION_VECTOR)

        text("Settings").performClick()
        text("True North").performScrollTo().performClick()
        // The test waits on the view model's stored preferences, not on the click, because saving
        // completes later.
        compose.waitUntil(5000) { scenario.viewModel().userPreferences.value.trueNorthEnabled }
        compose.waitForIdle()
        // The app asks for the location; the user grants it.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            // Each result of 0 is PackageManager.PERMISSION_GRANTED, so the activity is told that
            // every requested permission was granted.
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { 0 }
            )
            assert(Manifest.permission.ACCESS_COARSE_LOCATION in request.requestedPermissions)
        }
        text("Compass").performClick()
        sendRotation(100.3f)
        // The expected value uses the same GeomagneticField inputs, so no declination figure is
        // written into the test.
        val declination = GeomagneticField(47.6f, -122.3f, 50f, System.currentTimeMillis()).declination
        text(AngleUnit.DEGREES.format(100.3f + declination)).assertExists()
        text("True North").assertExists()

        text("Settings").performClick()
        text("Manual declination (°)").performScrollTo().performTextReplacement("-20")
        text("Save Declination").performScrollTo().performClick()
        compose.waitUntil(5000) { scenario.viewModel().userPreferences.value.manualDeclination == -20f }
        text("Use manual declination").performScrollTo().performClick()
        compose.waitUntil(5000) { scenario.viewModel().userPreferences.value.useManualDeclination }
        text("Compass").performClick()
        // The manual -20 replaces the location's declination: 100.3 - 20 = 80.3, which reads
        // "80°".
        text("80°").assertExists()
        // The lock records the heading shown.
        text("Lock Heading").performClick()
        // The lock stores the unrounded shown heading, 80.3, not the raw azimuth 100.3.
        assertEquals(80.3f, scenario.viewModel().lockedHeading.value!!, 0.01f)
    }

    @Test
    fun lockMarksTheHeadingUntilUnlocked() {
        val scenario = launchApp(Sensor.TYPE_ROTATION_VECTOR)
        sendRotation(45.3f)
        text("Lock Heading").performClick()
        text("Locked at 45°").assertExists()
        assertEquals(45.3f, scenario.viewModel().lockedHeading.value!!, 0.01f)
        sendRotation(100.3f)
        // After the heading moves to 100.3, the text still reads 45°, so the lock does not follow
        // the reading.
        text("Locked at 45°").assertExists()
        text("Unlock Heading").performClick()
        text("Locked at 45°").assertDoesNotExist()
        assertNull(scenario.viewModel().lockedHeading.value)
    }

    @Test
    fun reachingACardinalPointClicksOnceUnlessDisabled() {
        val scenario = launchApp()
        compose.waitForIdle()
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // The shadow's last-vibration attributes are cleared before each move, so a non-null value
        // afterwards means a click happened at that heading.
        fun clickedAt(heading: Float): Boolean {
            ShadowVibrator.reset()
            setSimulatedHeading(heading)
            return vibrator.vibrationAttributesFromLastVibration != null
        }
        // 80° is no cardinal point, while 90° is East and clicks.
        assertEquals(false, clickedAt(80f))
        assertEquals(true, clickedAt(90f))
        assertEquals(false, clickedAt(91f))      // still at East: no second click
        assertEquals(false, clickedAt(45f))      // 45° points only in the intercardinal mode
        assertEquals(true, clickedAt(359f))
        assertEquals(false, clickedAt(1f))       // either side of North is one point

        text("Settings").performClick()
        text("Disabled").performScrollTo().performClick()
        compose.waitUntil(5000) { scenario.viewModel().userPreferences.value.hapticMode == HapticMode.OFF }
        text("Compass").performClick()
        // With haptics Disabled, even South at 180° gives no click.
        assertEquals(false, clickedAt(180f))
    }

    @Test
    fun accuracyOpensTheCalibrationDialog() {
        val scenario = launchApp(Sensor.TYPE_ROTATION_VECTOR)
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // The accuracy change is handed to the sensor helper directly. One rotation event follows
        // before the chip's label is checked.
        scenario.viewModel().sensorHelper.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        sendRotation(10f, times = 1)
        text("Low Accuracy").performClick()
        // substring = true because the dialog's single Text joins the label, the description and
        // the instructions.
        compose.onNodeWithText("Weak calibration. Wave in figure-8 to recalibrate.", substring = true).assertExists()
        text("Done").performClick()
        text("Calibrate Compass").assertDoesNotExist()
        assertEquals(false, scenario.viewModel().showCalibrationDialog.value)
    }
}
