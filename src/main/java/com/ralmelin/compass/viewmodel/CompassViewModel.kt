package com.ralmelin.compass.viewmodel

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.compass.data.AngleUnit
import com.ralmelin.compass.data.CompassPreferencesRepository
import com.ralmelin.compass.data.CompassReading
import com.ralmelin.compass.data.DampingLevel
import com.ralmelin.compass.data.HapticMode
import com.ralmelin.compass.data.SensorManagerHelper
import com.ralmelin.compass.data.UserPreferences
import com.ralmelin.compass.ui.theme.ThemeMode
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The heading that is shown, locked and checked for haptics: with True North on, the manual
 * declination takes the place of the computed one when "use manual" is set.
 */
fun CompassReading.shownHeading(preferences: UserPreferences): Float =
    (if (preferences.useManualDeclination) copy(declination = preferences.manualDeclination) else this)
        .effectiveAzimuth(preferences.trueNorthEnabled)

class CompassViewModel(application: Application) : AndroidViewModel(application) {

    private val preferencesRepository = CompassPreferencesRepository(application)
    internal val sensorHelper = SensorManagerHelper(application)
    /**
     * The vibrator source depends on the API level. The value is null if the service is
     * unavailable, and every use checks for that.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vm = application.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
        vm?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        application.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    // State flows for UI
    val userPreferences: StateFlow<UserPreferences> = preferencesRepository.preferencesFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = UserPreferences()
        )

    val sensorReading: StateFlow<CompassReading> = sensorHelper.readingFlow

    // Local compass active tab state
    private val _currentTab = MutableStateFlow(CompassTab.COMPASS)
    val currentTab: StateFlow<CompassTab> = _currentTab.asStateFlow()

    // Locked heading state (if non-null, screen is "locked" at this direction)
    private val _lockedHeading = MutableStateFlow<Float?>(null)
    val lockedHeading: StateFlow<Float?> = _lockedHeading.asStateFlow()

    // Calibration dialog control
    private val _showCalibrationDialog = MutableStateFlow(false)
    val showCalibrationDialog: StateFlow<Boolean> = _showCalibrationDialog.asStateFlow()

    // Cardinal haptic state tracking to prevent busy-loop vibrations
    private var lastHapticCardinalIndex: Int = -1

    init {
        // Sync preferences with sensor helper settings (like damping alpha)
        viewModelScope.launch {
            // This collection lives as long as viewModelScope, so userPreferences stays subscribed
            // and WhileSubscribed never stops it while the view model exists. Until the first
            // stored value arrives, the defaults from UserPreferences() apply.
            userPreferences.collect { pref ->
                sensorHelper.dampingAlpha = pref.dampingLevel.alpha
            }
        }
    }

    fun onResume() {
        sensorHelper.startListening()
    }

    fun onPause() {
        sensorHelper.stopListening()
    }

    fun selectTab(tab: CompassTab) {
        _currentTab.value = tab
    }

    // Lock or unlock the heading / freeze the direction
    fun toggleHeadingLock() {
        if (_lockedHeading.value == null) {
            // Lock current heading
            val currentAzimuth = sensorReading.value.shownHeading(userPreferences.value)
            _lockedHeading.value = currentAzimuth
            triggerHapticClick()
        } else {
            // Unlock
            _lockedHeading.value = null
            triggerHapticClick()
        }
    }

    fun unlockHeading() {
        _lockedHeading.value = null
    }

    fun setCalibrationDialogVisible(visible: Boolean) {
        _showCalibrationDialog.value = visible
    }

    // Feeds a simulated heading to the sensor helper, e.g. for testing in the emulator
    fun setSimulatedHeading(azimuth: Float, pitch: Float = 0f, roll: Float = 0f) {
        sensorHelper.setSimulatedHeading(azimuth, pitch, roll)
        // The simulated heading, as shown, goes through the same cardinal check as the vibration
        // logic below.
        checkHapticThreshold(sensorReading.value.shownHeading(userPreferences.value))
    }

    // Functions to update preferences
    fun updateAngleUnit(unit: AngleUnit) = viewModelScope.launch {
        preferencesRepository.updateAngleUnit(unit)
    }

    fun updateTrueNorth(enabled: Boolean) = viewModelScope.launch {
        // The declination is recalculated before the preference is stored.
        sensorHelper.updateCalculatedDeclination()
        preferencesRepository.updateTrueNorth(enabled)
    }

    fun updateManualDeclination(declination: Float, useManual: Boolean) = viewModelScope.launch {
        preferencesRepository.updateManualDeclination(declination, useManual)
    }

    fun updateHapticMode(mode: HapticMode) = viewModelScope.launch {
        preferencesRepository.updateHapticMode(mode)
    }

    fun updateKeepScreenOn(keepOn: Boolean) = viewModelScope.launch {
        preferencesRepository.updateKeepScreenOn(keepOn)
    }

    fun updateDampingLevel(level: DampingLevel) = viewModelScope.launch {
        preferencesRepository.updateDampingLevel(level)
    }

    fun updateThemeMode(mode: ThemeMode) = viewModelScope.launch {
        preferencesRepository.updateThemeMode(mode)
    }

    // Update device location-based declination manually if needed
    fun refreshLocationDeclination() {
        sensorHelper.updateCalculatedDeclination()
    }

    // Checks if the user is pointing near a cardinal direction and provides a light vibration click
    fun checkHapticThreshold(azimuth: Float) {
        val mode = userPreferences.value.hapticMode
        // No vibration happens when haptics are off or no vibrator exists, and the last index is
        // left as it was.
        if (mode == HapticMode.OFF || vibrator == null || !vibrator.hasVibrator()) return

        // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again maps any
        // input into [0, 360): -10 becomes 350 and 370 becomes 10.
        val normalized = (azimuth % 360f + 360f) % 360f
        val threshold = 1.8f // within 1.8 degrees tolerance

        val targetStep = if (mode == HapticMode.CARDINAL_ONLY) 90f else 45f
        // Rounds to the nearest multiple of the step. For example, 358.5 / 90 = 3.98, which rounds
        // to 4 and gives 360, so the difference is 1.5, inside the 1.8 tolerance.
        val currentClosestCardinal = (normalized / targetStep).roundToInt() * targetStep

        val diff = abs(normalized - currentClosestCardinal)
        if (diff < threshold) {
            // The % 360 folds 360 back onto 0, so headings just below and just above north share
            // index 0 and buzz only once. With the 45 step, 315 gives index 7.
            val cardinalIndex = currentClosestCardinal.toInt() % 360 / targetStep.toInt()
            // Only buzz if we entered this specific cardinal sector and haven't buzzed for it yet
            if (cardinalIndex != lastHapticCardinalIndex) {
                lastHapticCardinalIndex = cardinalIndex
                triggerHapticClick()
            }
        } else {
            // Leaving the tolerance band clears the index, so swinging away and coming back to the
            // same cardinal buzzes again.
            lastHapticCardinalIndex = -1
        }
    }

    private fun triggerHapticClick() {
        // Predefined effects need API 29. Any failure to vibrate is swallowed on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator?.let {
                try {
                    it.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
                } catch (e: Exception) {
                    // Predefined click not supported; skip vibration
                }
            }
        } else {
            @Suppress("DEPRECATION")
            try {
                // This is a 20 ms one-shot pulse.
                vibrator?.vibrate(20)
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
