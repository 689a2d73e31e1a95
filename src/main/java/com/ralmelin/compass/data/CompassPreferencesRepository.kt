/*
 * Persists the compass app's user settings in one Preferences DataStore and exposes them as a
 * single UserPreferences stream. Reads go through preferencesFlow, which maps each stored snapshot
 * to a UserPreferences and fills in defaults for absent or unrecognised values. Writes go through
 * the suspending update functions, each running one DataStore edit and storing enum settings by
 * constant name. Every repository on the process shares the same settings file, so a write from
 * any instance reaches every collector of the flow.
 */
package com.ralmelin.compass.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ralmelin.compass.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one settings file, shared by every repository made on this process. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "compass_settings")

/**
 * Repository class for managing app preferences using Preferences DataStore.
 *
 * This class encapsulates all Compass preference keys and offers both reactive flow-based
 * reads and structured suspending write operations.
 */
class CompassPreferencesRepository(private val context: Context) {

    companion object {
        /**
         * Enum settings are saved by constant name, so renaming a constant leaves saved values
         * unmatched and they fall back to their defaults when read.
         */
        internal val KEY_ANGLE_UNIT = stringPreferencesKey("angle_unit")
        internal val KEY_TRUE_NORTH = booleanPreferencesKey("true_north_enabled")
        internal val KEY_MANUAL_DECLINATION = floatPreferencesKey("manual_declination")
        internal val KEY_USE_MANUAL_DECLINATION = booleanPreferencesKey("use_manual_declination")
        internal val KEY_HAPTIC_MODE = stringPreferencesKey("haptic_mode")
        internal val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        internal val KEY_DAMPING_LEVEL = stringPreferencesKey("damping_level")
        internal val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
    }

    // Emits again after each committed edit. Keep-screen-on defaults to true, while the other
    // booleans default to false and the declination to 0.
    val preferencesFlow: Flow<UserPreferences> = context.dataStore.data.map { preferences ->
        UserPreferences(
            angleUnit = preferences[KEY_ANGLE_UNIT]?.let {
                // valueOf throws for a name with no matching constant; the catch turns that into
                // null, so the elvis picks the default, e.g. a stale stored name reads as DEGREES.
                try { AngleUnit.valueOf(it) } catch (_: Exception) { null }
            } ?: AngleUnit.DEGREES,
            trueNorthEnabled = preferences[KEY_TRUE_NORTH] ?: false,
            manualDeclination = preferences[KEY_MANUAL_DECLINATION] ?: 0f,
            useManualDeclination = preferences[KEY_USE_MANUAL_DECLINATION] ?: false,
            hapticMode = preferences[KEY_HAPTIC_MODE]?.let {
                try { HapticMode.valueOf(it) } catch (_: Exception) { null }
            } ?: HapticMode.CARDINAL_ONLY,
            keepScreenOn = preferences[KEY_KEEP_SCREEN_ON] ?: true,
            dampingLevel = preferences[KEY_DAMPING_LEVEL]?.let {
                try { DampingLevel.valueOf(it) } catch (_: Exception) { null }
            } ?: DampingLevel.STANDARD,
            themeMode = preferences[KEY_THEME_MODE]?.let {
                try { ThemeMode.valueOf(it) } catch (_: Exception) { null }
            } ?: ThemeMode.FOREST_DARK
        )
    }

    // edit suspends until the change has been written, so callers resume only after it is saved.
    suspend fun updateAngleUnit(unit: AngleUnit) {
        context.dataStore.edit { prefs ->
            prefs[KEY_ANGLE_UNIT] = unit.name
        }
    }

    suspend fun updateTrueNorth(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TRUE_NORTH] = enabled
        }
    }

    // Both values are set inside one edit, so collectors never see the new declination paired with
    // the old manual flag.
    suspend fun updateManualDeclination(declination: Float, useManual: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_MANUAL_DECLINATION] = declination
            prefs[KEY_USE_MANUAL_DECLINATION] = useManual
        }
    }

    suspend fun updateHapticMode(mode: HapticMode) {
        context.dataStore.edit { prefs ->
            prefs[KEY_HAPTIC_MODE] = mode.name
        }
    }

    suspend fun updateKeepScreenOn(keepOn: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_KEEP_SCREEN_ON] = keepOn
        }
    }

    suspend fun updateDampingLevel(level: DampingLevel) {
        context.dataStore.edit { prefs ->
            prefs[KEY_DAMPING_LEVEL] = level.name
        }
    }

    suspend fun updateThemeMode(mode: ThemeMode) {
        context.dataStore.edit { prefs ->
            prefs[KEY_THEME_MODE] = mode.name
        }
    }
}
