/*
 * Builds the whole UI from a single CompassViewModel. The UI collects five state flows and
 * recomposes when any of them changes. The current tab picks which screen fills the Scaffold body,
 * and the bottom bar writes taps back through selectTab. Effects keyed on preferences set or clear
 * the window's keep-screen-on flag, and ask for location access when true north is switched on; a
 * grant triggers refreshLocationDeclination. Resume and pause are passed on to the view model.
 * CompassBottomBar holds no state of its own and only reports taps.
 */
package com.ralmelin.compass

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ralmelin.compass.ui.components.NavIcons
import com.ralmelin.compass.ui.screens.CalibrationDialog
import com.ralmelin.compass.ui.screens.CompassScreen
import com.ralmelin.compass.ui.screens.DiagnosticsScreen
import com.ralmelin.compass.ui.screens.LevelScreen
import com.ralmelin.compass.ui.screens.SettingsScreen
import com.ralmelin.compass.ui.theme.AppTheme
import com.ralmelin.compass.ui.theme.MarineGold
import com.ralmelin.compass.viewmodel.CompassTab
import com.ralmelin.compass.viewmodel.CompassViewModel

/**
 * The app's one Activity: the current tab's screen above the bottom bar, in the saved theme.
 */
class MainActivity : ComponentActivity() {

    /**
     * viewModels() ties the view model to this activity, so its flows and tab choice survive a
     * recreation such as rotation.
     */
    private val viewModel: CompassViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Switches from the launch theme Theme.App.Starting to Theme.App.
        installSplashScreen()
        // installSplashScreen has to run before super.onCreate, so keep this order.
        super.onCreate(savedInstanceState)
        setContent {
            // collectAsState with no initial value works on StateFlows, so each value is current
            // on the first frame and any new emission recomposes this block.
            val preferences by viewModel.userPreferences.collectAsState()
            val reading by viewModel.sensorReading.collectAsState()
            val currentTab by viewModel.currentTab.collectAsState()
            val lockedHeading by viewModel.lockedHeading.collectAsState()
            val showCalibrationDialog by viewModel.showCalibrationDialog.collectAsState()

            // Keyed on keepScreenOn, this runs on the first composition and then only when the
            // setting flips, not on every recomposition.
            LaunchedEffect(preferences.keepScreenOn) {
                if (preferences.keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            // True North needs the last known location for the declination.
            val locationPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { granted ->
                if (granted.values.any { it }) viewModel.refreshLocationDeclination()
            }
            // This runs on start and on each toggle of trueNorthEnabled, and prompts only while
            // coarse access is missing. Switching true north off revokes nothing.
            LaunchedEffect(preferences.trueNorthEnabled) {
                val permission = Manifest.permission.ACCESS_COARSE_LOCATION
                if (preferences.trueNorthEnabled &&
                    ContextCompat.checkSelfPermission(this@MainActivity, permission) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Both permissions are requested so the user can pick precise or approximate
                    // access. The callback refreshes the declination if either one is granted.
                    locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, permission))
                }
            }

            AppTheme(themeMode = preferences.themeMode) {
                // Dark mode is read from the background color AppTheme actually resolved, not from
                // themeMode. For example, a background with luminance 0.02 gives true.
                val isDarkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
                // The Scaffold padding reserves room for the bottom bar, and the modifier carries
                // it into each screen so content is not hidden underneath.
                Scaffold(
                    containerColor = MaterialTheme.colorScheme.background,
                    bottomBar = { CompassBottomBar(currentTab, viewModel::selectTab) }
                ) { padding ->
                    val modifier = Modifier.padding(padding)
                    // Every tab has a branch here and an entry in CompassBottomBar's list, so a
                    // new CompassTab needs both.
                    when (currentTab) {
                        CompassTab.COMPASS -> CompassScreen(reading, preferences, lockedHeading, isDarkTheme, viewModel, modifier)
                        CompassTab.LEVEL -> LevelScreen(reading, isDarkTheme, modifier)
                        CompassTab.DIAGNOSTICS -> DiagnosticsScreen(reading, viewModel::refreshLocationDeclination, modifier)
                        CompassTab.SETTINGS -> SettingsScreen(preferences, viewModel, modifier)
                    }
                }
                // The dialog sits outside the Scaffold, so it can cover any tab and shows live
                // accuracy. Dismissing it clears the view model flag, which removes it on the next
                // recomposition.
                if (showCalibrationDialog) {
                    CalibrationDialog(reading.accuracy) { viewModel.setCalibrationDialogVisible(false) }
                }
            }
        }
    }

    // Sensors run only while the app is in front.
    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }
}

/**
 * Bottom navigation bar for switching between the compass tabs.
 */
@Composable
fun CompassBottomBar(
    currentTab: CompassTab,
    onTabSelected: (CompassTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Colors below come from the theme, except the selected label, which uses MarineGold.
    NavigationBar(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp
    ) {
        // List order sets the left-to-right order in the bar. Each label also serves as the icon's
        // content description.
        val items = listOf(
            Triple(CompassTab.COMPASS, "Compass", NavIcons.compass),
            Triple(CompassTab.LEVEL, "Level", NavIcons.level),
            Triple(CompassTab.DIAGNOSTICS, "Diagnostics", NavIcons.diagnostics),
            Triple(CompassTab.SETTINGS, "Settings", NavIcons.settings)
        )
        // Selection comes only from currentTab, so a tap moves the highlight only after the view
        // model updates the tab.
        items.forEach { (tab, label, icon) ->
            NavigationBarItem(
                selected = currentTab == tab,
                onClick = { onTabSelected(tab) },
                icon = {
                         Icon(
                             imageVector = icon,
                             contentDescription = label
                         )
                },
                label = {
                    Text(
                        text = label,
                        fontSize = 11.sp
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    // Indicator color behind the selected item
                    indicatorColor = MaterialTheme.colorScheme.primary,
                    
                    // Colors for items that are not selected
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    
                    // Colors for the selected item
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    selectedTextColor = MarineGold
                )
            )
        }
    }
}
