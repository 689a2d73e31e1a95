/*
 * Maps Android sensor accuracy status codes onto five reliability levels, each with a short label
 * and a longer user-facing hint. UNAVAILABLE has no status code, so fromSensorManager never
 * returns it.
 */
package com.ralmelin.compass.data

import android.hardware.SensorManager

/**
 * Represents the reliability of sensor measurements.
 */
enum class SensorAccuracy(val label: String, val description: String) {
    HIGH("High Accuracy", "Sensors well calibrated. Optimal reliability."),
    MEDIUM("Medium Accuracy", "Acceptable accuracy. Rotate device if precision is critical."),
    LOW("Low Accuracy", "Weak calibration. Wave in figure-8 to recalibrate."),
    UNRELIABLE("Unreliable", "Severe magnetic disturbance or uncalibrated."),
    UNAVAILABLE("Sensor Unavailable", "No physical rotation vector or magnetometer found.");

    companion object {
        /**
         * Matches the four SensorManager status constants one-to-one; any other integer, such as
         * -1 or 7, falls through to MEDIUM.
         */
        fun fromSensorManager(accuracy: Int): SensorAccuracy {
            return when (accuracy) {
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> HIGH
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> MEDIUM
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> LOW
                SensorManager.SENSOR_STATUS_UNRELIABLE -> UNRELIABLE
                else -> MEDIUM
            }
        }
    }
}
