/*
 * Unit checks of the pure formatting and mapping rules, needing nothing from Android beyond the
 * SensorManager constants.
 */
package com.ralmelin.compass

import android.hardware.SensorManager
import com.ralmelin.compass.data.AngleUnit
import com.ralmelin.compass.data.CompassReading
import com.ralmelin.compass.data.SensorAccuracy
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    @Test
    fun angleUnitsFormatTheNormalisedHeading() {
        // -10 normalises to 350°. 90° is a quarter of 6400 mils, so 1600. 450 normalises to 90°,
        // which is π/2 ≈ 1.57 rad.
        assertEquals("350°", AngleUnit.DEGREES.format(-10f))
        assertEquals("1600 mils", AngleUnit.NATO_MILS.format(90f))
        assertEquals("1.57 rad", AngleUnit.RADIANS.format(450f))
    }

    @Test
    fun cardinalSectorsAreCentredOnTheirLabels() {
        // Sixteen 22.5° sectors are centred on their labels. N spans -11.25 to 11.25, so 11.24 is
        // N, 11.25 is NNE, 350 is N, and -22.5 (337.5) is NNW.
        assertEquals("N", CompassReading.getCardinalDirection(11.24f))
        assertEquals("NNE", CompassReading.getCardinalDirection(11.25f))
        assertEquals("N", CompassReading.getCardinalDirection(350f))
        assertEquals("North-Northwest", CompassReading.getCardinalDirectionFull(-22.5f))
    }

    @Test
    fun unknownSensorStatusCountsAsMediumAccuracy() {
        assertEquals(SensorAccuracy.UNRELIABLE, SensorAccuracy.fromSensorManager(SensorManager.SENSOR_STATUS_UNRELIABLE))
        // SENSOR_STATUS_NO_CONTACT is none of the accuracy levels and maps to MEDIUM.
        assertEquals(SensorAccuracy.MEDIUM, SensorAccuracy.fromSensorManager(SensorManager.SENSOR_STATUS_NO_CONTACT))
    }
}
