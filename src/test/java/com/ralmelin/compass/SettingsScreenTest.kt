/*
 * Tests settings end to end. Changes made on the settings tab are awaited in the view model and
 * must survive closing and relaunching. They must also reach the window flag, the colour scheme
 * and the sensor helper's damping. One test writes the DataStore directly to check that unknown
 * enum names read back as defaults.
 */
package com.ralmelin.compass

import android.view.WindowManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ralmelin.compass.data.AngleUnit
import com.ralmelin.compass.data.CompassPreferencesRepository
import com.ralmelin.compass.data.DampingLevel
import com.ralmelin.compass.data.HapticMode
import com.ralmelin.compass.data.UserPreferences
import com.ralmelin.compass.data.dataStore
import com.ralmelin.compass.ui.theme.ForestBlack
import com.ralmelin.compass.ui.theme.IvoryBackground
import com.ralmelin.compass.ui.theme.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun text(value: String) = compose.onNodeWithText(value)
    /**
     * The node is scrolled into view first, because the settings column scrolls.
     */
    private fun click(label: String) = text(label).performScrollTo().performClick()

    @Test
    fun settingsAreKeptAcrossARestart() {
        var scenario = launchApp()
        text("Settings").performClick()
        listOf(
            "NATO Mils (0-6400)", "True North", "Cardinal & Intercardinal (45°)", "Keep screen on",
            "High Damping (Steadier)", "Ivory Light"
        ).forEach(::click)
        text("Manual declination (°)").performScrollTo().performTextReplacement("7.5")
        click("Save Declination")
        compose.waitUntil(5000) { scenario.viewModel().userPreferences.value.manualDeclination == 7.5f }
        click("Use manual declination")
        // The only false field is Keep screen on, which one click turned off. True North and
        // manual declination were each clicked on.
        val expected = UserPreferences(
            AngleUnit.NATO_MILS, true, 7.5f, true, HapticMode.CARDINAL_AND_INTERCARDINAL, false,
            DampingLevel.HIGH, ThemeMode.IVORY_LIGHT
        )
        compose.waitUntil(5000) { scenario.viewModel().userPreferences.value == expected }
        // An empty or non-numeric declination is refused and not saved.
        for (entry in listOf("", "east")) {
            text("Manual declination (°)").performTextReplacement(entry)
            text("Not a number: not saved").assertExists()
            click("Save Declination")
        }
        scenario.close()

        // The relaunch asks launchApp to keep settings, and the same expected preferences must
        // load back.
        scenario = launchApp(keepSettings = true)
        text("Settings").performClick()
        compose.waitUntil(5000) { scenario.viewModel().userPreferences.value == expected }
        listOf("NATO Mils (0-6400)", "Cardinal & Intercardinal (45°)", "High Damping (Steadier)", "Ivory Light")
            .forEach { text(it).performScrollTo().assertIsSelected() }
        listOf("True North", "Use manual declination").forEach { text(it).performScrollTo().assertIsOn() }
        text("7.5").performScrollTo().assertExists()
        // The stored damping level reaches the sensor helper at startup, not only the radio
        // button.
        assertEquals(DampingLevel.HIGH.alpha, scenario.viewModel().sensorHelper.dampingAlpha)
    }

    @Test
    fun unreadableStoredNamesFallBackToTheDefaults() = runBlocking {
        // Clearing first leaves only the two unreadable names, so every other field must also come
        // out as its default.
        app.dataStore.edit {
            it.clear()
            it[stringPreferencesKey("angle_unit")] = "GRADIANS"
            it[stringPreferencesKey("theme_mode")] = "NEON"
        }
        assertEquals(UserPreferences(), CompassPreferencesRepository(app).preferencesFlow.first())
    }

    @Test
    fun keepScreenOnSetsTheWindowFlag() {
        val scenario = launchApp()
        fun flagged(): Boolean {
            var flags = 0
            scenario.onActivity { flags = it.window.attributes.flags }
            // Infix and binds tighter than !=, so this tests the masked bit.
            return flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        }
        text("Settings").performClick()
        // The flag is already set before any click, so keep screen on starts on, and each click
        // flips it.
        compose.waitUntil(5000) { flagged() }
        click("Keep screen on")
        compose.waitUntil(5000) { !flagged() }
        click("Keep screen on")
        compose.waitUntil(5000) { flagged() }
    }

    @Test
    fun themeModeSwitchesTheColourScheme() {
        val scenario = launchApp()
        text("Settings").performClick()
        // The right edge of the settings list is bare background.
        fun background() = scenario.capture().let { it.getPixel(it.width - 2, it.height / 2) }
        // The default theme draws the ForestBlack background.
        compose.waitUntil(5000) { background() == ForestBlack.toArgb() }
        click("Ivory Light")
        compose.waitUntil(5000) { background() == IvoryBackground.toArgb() }
        click("Forest Dark")
        compose.waitUntil(5000) { background() == ForestBlack.toArgb() }
    }
}
