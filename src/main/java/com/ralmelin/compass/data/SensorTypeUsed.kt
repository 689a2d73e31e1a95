/*
 * Lists the orientation sources the helper can report, each with a readable label for display.
 */
package com.ralmelin.compass.data

enum class SensorTypeUsed(val displayName: String) {
    ROTATION_VECTOR("Rotation Vector (Fused)"),
    GEOMAGNETIC_ROTATION("Geomagnetic Rotation Vector"),
    ACCEL_MAG_FUSION("Accelerometer + Magnetometer"),
    EMULATOR_SIMULATED("Virtual / Simulated Sensor"),
    NONE("No Orientation Sensors Available")
}
