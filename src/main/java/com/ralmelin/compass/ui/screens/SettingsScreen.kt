/*
 * Edits every user preference. Each control reads its value from preferences and writes changes
 * only through a view model update call, so the screen keeps no copy of the settings except the
 * declination text being typed. Enum choices share one generic radio group, booleans use a switch
 * row, and the manual declination uses a text field with an explicit save button.
 */
package com.ralmelin.compass.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralmelin.compass.data.AngleUnit
import com.ralmelin.compass.data.DampingLevel
import com.ralmelin.compass.data.HapticMode
import com.ralmelin.compass.data.UserPreferences
import com.ralmelin.compass.ui.theme.ThemeMode
import com.ralmelin.compass.viewmodel.CompassViewModel

@Composable
fun SettingsScreen(
    preferences: UserPreferences,
    viewModel: CompassViewModel,
    modifier: Modifier = Modifier
) {
    // The field starts from the stored value and is saved only when it reads as a number.
    var declinationText by remember(preferences.manualDeclination) {
        // The state is keyed on the stored value. When a save changes it, the field resets to its
        // toString, so typing "7.50" and saving shows "7.5". Unsaved text survives recomposition
        // until then.
        mutableStateOf(preferences.manualDeclination.toString())
    }
    // An empty field or text such as "east" gives null, which puts the field in error. "-20" and
    // "7.5" parse.
    val declinationValid = declinationText.toFloatOrNull() != null

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ChoiceGroup("Angle Unit", AngleUnit.entries, preferences.angleUnit, { it.label }, viewModel::updateAngleUnit)

        SectionTitle("North Reference")
        SwitchRow("True North", preferences.trueNorthEnabled) { viewModel.updateTrueNorth(it) }
        OutlinedTextField(
            value = declinationText,
            onValueChange = { declinationText = it },
            label = { Text("Manual declination (°)") },
            isError = !declinationValid,
            supportingText = { if (!declinationValid) Text("Not a number: not saved") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = {
                declinationText.toFloatOrNull()?.let {
                    // This passes the current useManualDeclination through unchanged, so saving a
                    // value never switches manual mode on or off.
                    viewModel.updateManualDeclination(it, preferences.useManualDeclination)
                }
            }
        ) {
            Text("Save Declination")
        }
        SwitchRow("Use manual declination", preferences.useManualDeclination) {
            // Toggling sends the stored declination, not the field's text, so this switch never
            // writes unsaved typing.
            viewModel.updateManualDeclination(preferences.manualDeclination, it)
        }

        ChoiceGroup("Haptic Feedback", HapticMode.entries, preferences.hapticMode, { it.title }, viewModel::updateHapticMode)

        SectionTitle("Display")
        SwitchRow("Keep screen on", preferences.keepScreenOn) { viewModel.updateKeepScreenOn(it) }

        ChoiceGroup("Damping", DampingLevel.entries, preferences.dampingLevel, { it.title }, viewModel::updateDampingLevel)

        // Theme labels come from the enum names: IVORY_LIGHT splits into ivory and light, each
        // capitalised, giving "Ivory Light", and FOREST_DARK gives "Forest Dark".
        ChoiceGroup(
            "Theme",
            ThemeMode.entries,
            preferences.themeMode,
            { mode -> mode.name.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) } },
            viewModel::updateThemeMode
        )
    }
}

@Composable
private fun SectionTitle(title: String) {
    // The top padding separates each group from the control above it.
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
        color = MaterialTheme.colorScheme.tertiary,
        modifier = Modifier.padding(top = 8.dp)
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch has no handler, so a tap anywhere on the row,
    // label included, flips the value once. onChange receives the opposite of checked.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onChange),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = MaterialTheme.colorScheme.onBackground)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Generic over any option type. The selected option is found with ==, so at most the matching
 * entries are marked, and none is marked if selected is not among the options.
 */
@Composable
private fun <T> ChoiceGroup(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit
) {
    SectionTitle(title)
    options.forEach { option ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = option == selected, onClick = { onSelect(option) }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The RadioButton has no click handler, so the row is the single click target.
            // Clicking an option that is already selected still calls onSelect.
            RadioButton(selected = option == selected, onClick = null)
            Text(label(option), color = MaterialTheme.colorScheme.onBackground)
        }
    }
}
