package com.ralmelin.compass

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralmelin.compass.ui.components.NavIcons
import com.ralmelin.compass.ui.theme.marineGold
import com.ralmelin.compass.viewmodel.CompassTab

/**
 * Bottom navigation bar for switching between the compass tabs.
 */
@Composable
fun CompassBottomBar(
    currentTab: CompassTab,
    onTabSelected: (CompassTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Colors below come from the theme, except the selected label, which uses marineGold.
    NavigationBar(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp
    ) {
        // List order sets the left-to-right order of the bar items. Each label is both the visible
        // text and the icon's content description.
        val items = listOf(
            Triple(CompassTab.COMPASS, "Compass", NavIcons.compass),
            Triple(CompassTab.LEVEL, "Level", NavIcons.level),
            Triple(CompassTab.DIAGNOSTICS, "Diagnostics", NavIcons.diagnostics),
            Triple(CompassTab.SETTINGS, "Settings", NavIcons.settings)
        )
        // An item is highlighted only when currentTab equals its tab. Tapping the already selected
        // item still calls onTabSelected, so callers must tolerate re-selecting the current tab.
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
                    selectedTextColor = marineGold
                )
            )
        }
    }
}
