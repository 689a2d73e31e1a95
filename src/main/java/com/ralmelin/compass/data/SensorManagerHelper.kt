/*
 * Turns device orientation sensor events into a stream of compass readings published through a
 * StateFlow. At construction it picks one orientation source in a fixed order (rotation vector,
 * then geomagnetic rotation vector, then accelerometer plus magnetometer, else simulated), records
 * that source's details, and computes a declination from the last known location. startListening
 * registers for the chosen sensors. Each event is converted to azimuth, pitch and roll in degrees,
 * smoothed by an exponential filter that averages azimuth through its sine and cosine, and emitted
 * as a new CompassReading. Simulated headings skip the filter and are emitted directly with fixed
 * field values.
 */
package com.ralmelin.compass.data

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class SensorManagerHelper(private val context: Context) : SensorEventListener {

    /**
     * Null when the context yields no sensor service; every sensor lookup below then becomes null,
     * so determineActiveSensor falls through to the simulated branch.
     */
    private val sensorManager: SensorManager? =
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    // Sensors
    private val rotationVectorSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    /**
     * Only chosen when the plain rotation vector sensor is absent.
     */
    private val geomagneticSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
    private val accelerometerSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Besides driving the fused mode, the magnetometer is registered alongside either rotation
     * vector source when present, so raw field values and magnitude keep updating.
     */
    private val magneticSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    // StateFlow for active reading
    private val _readingFlow = MutableStateFlow(CompassReading())
    val readingFlow: StateFlow<CompassReading> = _readingFlow.asStateFlow()

    // Smoothing and active sensor status
    private var activeSensorType: SensorTypeUsed = SensorTypeUsed.NONE
    /**
     * Guards startListening and stopListening so repeated calls neither register twice nor
     * unregister twice.
     */
    private var isListening = false

    // Damping filter components (Circular Exponential Moving Average)
    private var filteredSin = 0.0
    /**
     * Sine and cosine of the smoothed azimuth; these starting values are never blended, because
     * the first sample overwrites them while filterInitialized is false.
     */
    private var filteredCos = 1.0
    private var filteredPitch = 0f
    private var filteredRoll = 0f
    /**
     * False until the first sample, which seeds the filter directly.
     */
    private var filterInitialized = false
    
    // Damping level configurable via alpha
    var dampingAlpha: Float = DampingLevel.STANDARD.alpha

    // Raw sensor values
    private val rotationMatrix = FloatArray(9)
    /**
     * Azimuth, pitch and roll in radians, as filled by SensorManager.getOrientation.
     */
    private val orientationAngles = FloatArray(3)
    private val lastAccelerometer = FloatArray(3)
    private val lastMagnetometer = FloatArray(3)
    private var hasAccelData = false
    /**
     * Fusion runs only once both the accelerometer and the magnetometer have delivered at least
     * one sample.
     */
    private var hasMagData = false

    // Magnetometer tracking
    private var magX = 0f
    private var magY = 0f
    private var magZ = 0f
    /**
     * Euclidean length of the last field vector, e.g. (3, 4, 0) gives 5.
     */
    private var magMagnitude = 0f

    // Accuracy tracking
    private var currentAccuracy = SensorAccuracy.UNAVAILABLE

    // Sensor details
    private var activeSensorVendor: String = "Unknown"
    private var activeSensorName: String = "Unknown"
    private var activeSensorPower: Float = 0f
    private var activeSensorResolution: Float = 0f

    // Manual heading simulation state
    private var isManualSimulation = false
    private var simulatedAzimuth = 0f
    private var simulatedPitch = 0f
    private var simulatedRoll = 0f

    // True north declination
    private var calculatedDeclination = 0f

    init {
        determineActiveSensor()
    }

    /**
     * First available source wins; the accuracy set here is an initial value that
     * onAccuracyChanged later overwrites.
     */
    private fun determineActiveSensor() {
        if (rotationVectorSensor != null) {
            activeSensorType = SensorTypeUsed.ROTATION_VECTOR
            activeSensorVendor = rotationVectorSensor.vendor
            activeSensorName = rotationVectorSensor.name
            activeSensorPower = rotationVectorSensor.power
            activeSensorResolution = rotationVectorSensor.resolution
            currentAccuracy = SensorAccuracy.HIGH
        } else if (geomagneticSensor != null) {
            activeSensorType = SensorTypeUsed.GEOMAGNETIC_ROTATION
            activeSensorVendor = geomagneticSensor.vendor
            activeSensorName = geomagneticSensor.name
            activeSensorPower = geomagneticSensor.power
            activeSensorResolution = geomagneticSensor.resolution
            currentAccuracy = SensorAccuracy.MEDIUM
        } else if (accelerometerSensor != null && magneticSensor != null) {
            activeSensorType = SensorTypeUsed.ACCEL_MAG_FUSION
            activeSensorVendor = magneticSensor.vendor
            activeSensorName = "${accelerometerSensor.name} + ${magneticSensor.name}"
            activeSensorPower = accelerometerSensor.power + magneticSensor.power
            activeSensorResolution = magneticSensor.resolution
            currentAccuracy = SensorAccuracy.MEDIUM
        } else {
            activeSensorType = SensorTypeUsed.EMULATOR_SIMULATED
            activeSensorVendor = "Android System (Virtual)"
            activeSensorName = "Emulated Sensor Environment"
            currentAccuracy = SensorAccuracy.UNAVAILABLE
            isManualSimulation = true
        }
        // Runs after selection, so declination is computed whichever source was chosen.
        updateCalculatedDeclination()
    }

    fun startListening() {
        // With no sensor manager this returns early, so even the emulated branch emits nothing
        // here.
        if (isListening || sensorManager == null) return

        val samplingRate = SensorManager.SENSOR_DELAY_UI

        when (activeSensorType) {
            SensorTypeUsed.ROTATION_VECTOR -> {
                sensorManager.registerListener(this, rotationVectorSensor, samplingRate)
                // Also listen to Magnetometer to monitor strength / accuracy
                magneticSensor?.let {
                    sensorManager.registerListener(this, it, samplingRate)
                }
            }
            SensorTypeUsed.GEOMAGNETIC_ROTATION -> {
                sensorManager.registerListener(this, geomagneticSensor, samplingRate)
                magneticSensor?.let {
                    sensorManager.registerListener(this, it, samplingRate)
                }
            }
            SensorTypeUsed.ACCEL_MAG_FUSION -> {
                sensorManager.registerListener(this, accelerometerSensor, samplingRate)
                sensorManager.registerListener(this, magneticSensor, samplingRate)
            }
            else -> {
                // Emulated state. Emit a default stationary heading
                emitSimulatedReading()
            }
        }

        // Also set in the emulated case, so a second call does not emit the simulated reading
        // again.
        isListening = true
    }

    fun stopListening() {
        if (!isListening || sensorManager == null) return
        // A single call removes this listener from every sensor it was registered with.
        sensorManager.unregisterListener(this)
        isListening = false
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        when (event.sensor.type) {
            // Both rotation vector types use the same conversion: vector to 3x3 rotation matrix to
            // orientation angles.
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                processOrientation(orientationAngles)
            }
            Sensor.TYPE_ACCELEROMETER -> {
                // Copies as many values as the event carries into the fixed buffer.
                System.arraycopy(event.values, 0, lastAccelerometer, 0, event.values.size)
                hasAccelData = true
                // Either sensor's arrival recomputes fusion once the other has data, so the
                // heading updates on both streams.
                if (hasMagData) {
                    computeFusedOrientation()
                }
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, lastMagnetometer, 0, event.values.size)
                hasMagData = true

                // Record magnetometer values in real time
                magX = event.values[0]
                magY = event.values[1]
                magZ = event.values[2]
                magMagnitude = sqrt(magX * magX + magY * magY + magZ * magZ)

                // Only in fused mode does a magnetometer event recompute orientation; in the
                // rotation vector modes it only refreshes the raw field values.
                if (activeSensorType == SensorTypeUsed.ACCEL_MAG_FUSION && hasAccelData) {
                    computeFusedOrientation()
                }
            }
        }
    }

    /**
     * Accelerometer accuracy changes are ignored; the other three types map their status through
     * SensorAccuracy.fromSensorManager.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR ||
            sensor?.type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR ||
            sensor?.type == Sensor.TYPE_MAGNETIC_FIELD
        ) {
            currentAccuracy = SensorAccuracy.fromSensorManager(accuracy)
        }
    }

    private fun computeFusedOrientation() {
        // The inclination matrix is not needed, so null is passed; on a false result nothing is
        // emitted and the previous reading stays.
        val success = SensorManager.getRotationMatrix(
            rotationMatrix,
            null,
            lastAccelerometer,
            lastMagnetometer
        )
        if (success) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
            processOrientation(orientationAngles)
        }
    }

    private fun processOrientation(angles: FloatArray) {
        // Extract tilt angles (Pitch and Roll in degrees)
        // Azimuth is angles[0]
        val rawAzimuthDeg = (Math.toDegrees(angles[0].toDouble()).toFloat() + 360f) % 360f
        val rawPitchDeg = Math.toDegrees(angles[1].toDouble()).toFloat()
        // Pitch and roll stay signed and are not normalised.
        val rawRollDeg = Math.toDegrees(angles[2].toDouble()).toFloat()

        applySmoothing(rawAzimuthDeg, rawPitchDeg, rawRollDeg)
    }

    private fun applySmoothing(azimuth: Float, pitch: Float, roll: Float) {
        // Circular average for Azimuth smoothing (prevents jumps between 355 and 5)
        val rad = Math.toRadians(azimuth.toDouble())
        val currentSin = sin(rad)
        val currentCos = cos(rad)

        // The first sample, or a near-1 alpha, seeds every filtered value directly instead of
        // blending.
        if (!filterInitialized || dampingAlpha >= 0.99f) {
            filteredSin = currentSin
            filteredCos = currentCos
            filteredPitch = pitch
            filteredRoll = roll
            filterInitialized = true
        } else {
            // Apply EMA smoothing
            filteredSin = dampingAlpha * currentSin + (1.0 - dampingAlpha) * filteredSin
            filteredCos = dampingAlpha * currentCos + (1.0 - dampingAlpha) * filteredCos
            // Pitch and roll are blended as plain numbers, with no wraparound handling.
            filteredPitch = dampingAlpha * pitch + (1.0f - dampingAlpha) * filteredPitch
            filteredRoll = dampingAlpha * roll + (1.0f - dampingAlpha) * filteredRoll
        }

        // atan2 needs no renormalised vector because only the direction of (sin, cos) matters; its
        // result lies in -180° to 180°.
        val smoothedAzimuthRad = atan2(filteredSin, filteredCos)
        // Maps the signed result into 0 to 360, e.g. -30° becomes 330°.
        val smoothedAzimuthDeg = (Math.toDegrees(smoothedAzimuthRad).toFloat() % 360f + 360f) % 360f

        // Each processed sample emits a full reading that carries the latest magnetometer values,
        // even when they came from an earlier event.
        _readingFlow.value = CompassReading(
            azimuth = smoothedAzimuthDeg,
            pitch = filteredPitch,
            roll = filteredRoll,
            magneticFieldMagnitude = magMagnitude,
            rawMagX = magX,
            rawMagY = magY,
            rawMagZ = magZ,
            accuracy = currentAccuracy,
            sensorType = activeSensorType,
            isSimulated = false,
            hasMagnetometer = magneticSensor != null,
            hasRotationVector = rotationVectorSensor != null || geomagneticSensor != null,
            hasAccelerometer = accelerometerSensor != null,
            declination = calculatedDeclination,
            sensorVendor = activeSensorVendor,
            sensorName = activeSensorName,
            sensorPower = activeSensorPower,
            sensorResolution = activeSensorResolution
        )
    }

    // Expose simulation controls for Emulator use
    fun setSimulatedHeading(azimuth: Float, pitch: Float = 0f, roll: Float = 0f) {
        // Values go straight to the flow with no smoothing.
        isManualSimulation = true
        // Normalises any input, including negatives: -30 gives 330, and 725 gives 5.
        simulatedAzimuth = (azimuth % 360f + 360f) % 360f
        simulatedPitch = pitch
        simulatedRoll = roll
        emitSimulatedReading()
    }

    private fun emitSimulatedReading() {
        // Field values, accuracy and sensor details are fixed here, while the capability flags
        // still reflect the device's real sensors.
        _readingFlow.value = CompassReading(
            azimuth = simulatedAzimuth,
            pitch = simulatedPitch,
            roll = simulatedRoll,
            magneticFieldMagnitude = 45.5f, // Field strength in micro-Tesla
            rawMagX = 22.0f,
            rawMagY = 5.0f,
            rawMagZ = 39.5f,
            accuracy = SensorAccuracy.HIGH,
            sensorType = SensorTypeUsed.EMULATOR_SIMULATED,
            isSimulated = true,
            hasMagnetometer = magneticSensor != null,
            hasRotationVector = rotationVectorSensor != null,
            hasAccelerometer = accelerometerSensor != null,
            declination = calculatedDeclination,
            sensorVendor = "RalmeLin Virtual Sensor",
            sensorName = "Emulator Navigation Sensor",
            sensorPower = 0.5f,
            sensorResolution = 0.01f
        )
    }

    /**
     * getLastKnownLocation needs location permission; denial is handled per provider by catching
     * SecurityException.
     */
    @SuppressLint("MissingPermission")
    fun updateCalculatedDeclination() {
        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (locationManager != null) {
                // Try to query known location providers
                val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                var lastLoc: Location? = null
                for (prov in providers) {
                    try {
                        val loc = locationManager.getLastKnownLocation(prov)
                        if (loc != null) {
                            // Strict comparison keeps the earlier provider in the list when two
                            // fixes share a timestamp.
                            if (lastLoc == null || loc.time > lastLoc.time) {
                                lastLoc = loc
                            }
                        }
                    } catch (e: SecurityException) {
                        // Skip permission denials
                    }
                }

                if (lastLoc != null) {
                    // Declination is computed for the fix's latitude, longitude and altitude at
                    // the current time.
                    val field = GeomagneticField(
                        lastLoc.latitude.toFloat(),
                        lastLoc.longitude.toFloat(),
                        lastLoc.altitude.toFloat(),
                        System.currentTimeMillis()
                    )
                    calculatedDeclination = field.declination
                }
            }
        } catch (e: Exception) {
            // Any other failure resets declination to 0, unlike the no-location case, which keeps
            // the old value.
            calculatedDeclination = 0f
        }
    }
}
