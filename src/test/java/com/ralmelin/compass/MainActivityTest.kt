/*
 * Tests the activity shell under Robolectric. It covers the launch and runtime themes, tab
 * switching through the bottom bar as seen in the view model's current tab, the level tab's hold
 * and zero controls, and sensor listening that follows the resumed state.
 */
package com.ralmelin.compass

import android.hardware.Sensor
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.ralmelin.compass.viewmodel.CompassTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensOnCompassAndTheBottomBarSwitchesTabs() {
        val scenario = launchApp()
        scenario.onActivity {
            // Launched in Theme.App.Starting, switched by the splash screen to Theme.App.
            assertEquals(R.style.Theme_App_Starting, it.packageManager.getActivityInfo(it.componentName, 0).theme)
            // getThemeResId is called by reflection and gives the theme in effect once the splash
            // screen has switched it.
            assertEquals(R.style.Theme_App, ReflectionHelpers.callInstanceMethod<Int>(it, "getThemeResId"))
        }
        compose.onNodeWithText("Compass").assertIsSelected()
        assertEquals(CompassTab.COMPASS, scenario.viewModel().currentTab.value)

        compose.onNodeWithText("Level").performClick()
        // This test checks the Level tab only through its "Hold Reading" button, not through the
        // view model's tab.
        compose.onNodeWithText("Hold Reading").assertExists()
        compose.onNodeWithText("Diagnostics").performClick()
        assertEquals(CompassTab.DIAGNOSTICS, scenario.viewModel().currentTab.value)
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Settings").assertIsSelected()
        assertEquals(CompassTab.SETTINGS, scenario.viewModel().currentTab.value)
    }

    @Test
    fun levelHoldsAndZeroesTheLiveTilt() {
        launchApp(Sensor.TYPE_ROTATION_VECTOR)
        compose.onNodeWithText("Level").performClick()
        sendRotation(0f, pitch = 5.3f)
        // Pitch 5.3 is shown signed with one decimal, "+5.3°".
        compose.onNodeWithText("+5.3°").assertExists()
        compose.onNodeWithText("Hold Reading").performClick()
        sendRotation(0f, pitch = 10.3f)
        // While held, the newer pitch of 10.3 is not shown.
        compose.onNodeWithText("+5.3°").assertExists()
        compose.onNodeWithText("Release Hold").performClick()
        compose.onNodeWithText("+10.3°").assertExists()

        compose.onNodeWithText("Calibrate Zero").performClick()
        compose.onNodeWithText("Calibrated to Surface").assertExists()
        // After Calibrate Zero, the live 10.3° no longer reads +10.3°. Reset Zero brings that text
        // back.
        compose.onNodeWithText("+10.3°").assertDoesNotExist()
        compose.onNodeWithText("Reset Zero").performClick()
        compose.onNodeWithText("+10.3°").assertExists()
    }

    @Test
    fun sensorsListenOnlyWhileResumed() {
        val scenario = launchApp(Sensor.TYPE_ROTATION_VECTOR)
        val helper = scenario.viewModel().sensorHelper
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // The helper itself is the listener registered while the activity is resumed.
        assertTrue(shadowOf(sensorManager).hasListener(helper, sensor))

        // Moving back to STARTED pauses the activity, and the helper must be unregistered until it
        // resumes.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertFalse(shadowOf(sensorManager).hasListener(helper, sensor))
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(shadowOf(sensorManager).hasListener(helper, sensor))
    }
}
