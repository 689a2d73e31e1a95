package com.ralmelin.compass.data

/**
 * Data model representing a normalized compass reading from sensors.
 */
data class CompassReading(
    val azimuth: Float = 0f,
    val pitch: Float = 0f,
    val roll: Float = 0f,
    val magneticFieldMagnitude: Float = 0f, // Magnitude of magnetometer vector
    val rawMagX: Float = 0f,         // Raw magnetometer X
    val rawMagY: Float = 0f,         // Raw magnetometer Y
    val rawMagZ: Float = 0f,         // Raw magnetometer Z
    val accuracy: SensorAccuracy = SensorAccuracy.UNAVAILABLE,
    val sensorType: SensorTypeUsed = SensorTypeUsed.NONE,
    val isSimulated: Boolean = false,
    val hasMagnetometer: Boolean = false,
    val hasRotationVector: Boolean = false,
    val hasAccelerometer: Boolean = false,
    val declination: Float = 0f,     // Magnetic declination in degrees
    val sensorVendor: String = "Unknown",
    val sensorName: String = "Standard Sensor",
    val sensorPower: Float = 0f,
    val sensorResolution: Float = 0f
) {
    /**
     * Get effective azimuth adjusted with magnetic declination.
     */
    fun effectiveAzimuth(applyDeclination: Boolean): Float {
        // Declination is added, so a positive value shifts the heading clockwise.
        val raw = if (applyDeclination) azimuth + declination else azimuth
        // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again maps any
        // input into [0, 360): -10 gives -10, then 350, then 350.
        return ((raw % 360f) + 360f) % 360f
    }

    /**
     * Convert numeric azimuth to cardinal direction representation (e.g. "N", "NNE")
     */
    fun getCardinalDirection(): String {
        return getCardinalDirection(azimuth)
    }

    /**
     * Convert numeric azimuth to full cardinal name (e.g. "North", "North-Northeast")
     */
    fun getCardinalDirectionFull(): String {
        return getCardinalDirectionFull(azimuth)
    }

    companion object {
        /**
         * Sixteen entries clockwise from North; the order must stay index-aligned with
         * CARDINALS_FULL.
         */
        private val CARDINALS = arrayOf(
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
        )

        private val CARDINALS_FULL = arrayOf(
            "North", 
            "North-Northeast", 
            "Northeast", 
            "East-Northeast", 
            "East", 
            "East-Southeast", 
            "Southeast", 
            "South-Southeast", 
            "South", 
            "South-Southwest", 
            "Southwest", 
            "West-Southwest", 
            "West", 
            "West-Northwest", 
            "Northwest", 
            "North-Northwest"
        )

        fun getCardinalDirection(degrees: Float): String {
            val d = ((degrees % 360f) + 360f) % 360f
            // The 11.25° offset centres each 22.5° sector on its label: 11.24 gives index 0 (N),
            // 11.25 gives 1 (NNE), and 350 gives 16, wrapped by % 16 to N.
            val index = (((d + 11.25f) / 22.5f).toInt()) % 16
            return CARDINALS[index]
        }

        fun getCardinalDirectionFull(degrees: Float): String {
            val d = ((degrees % 360f) + 360f) % 360f
            val index = (((d + 11.25f) / 22.5f).toInt()) % 16
            return CARDINALS_FULL[index]
        }
    }
}
