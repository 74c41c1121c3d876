/*
 * Draws the bottom navigation bar with one item for each entry of tabs, in list order, and each
 * item navigates to its route's path. The back stack entry is read as state, so the bar recomposes
 * after every navigation. The selected item is the one whose path equals the current destination's
 * route.
 */
package com.ixvonia.xtranslate

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

/**
 * The order of this list is the order of the bar's items, and a route gets a tab only if it is
 * listed here.
 */
private val tabs = listOf(Route.Convo, Route.Scan, Route.VoiceText, Route.TextVoice, Route.VoiceVoice, Route.Settings)

/** One tab per [Route]; the current destination's tab is selected. */
@Composable
fun BottomBar(navController: NavHostController) {
    val entry by navController.currentBackStackEntryAsState()
    // This is null until the first destination is on the back stack, so no item is selected then.
    val current = entry?.destination?.route
    NavigationBar {
        tabs.forEach { route ->
            NavigationBarItem(
                selected = current == route.path,
                onClick = {
                    navController.navigate(route.path) {
                        // Tabs replace each other above the start destination instead of piling up.
                        popUpTo(navController.graph.findStartDestination().id)
                        // Tapping the tab that is already on top does not push a second copy of
                        // it.
                        launchSingleTop = true
                    }
                },
                icon = { Icon(route.icon, contentDescription = null) },
                label = { Text(route.label) },
            )
        }
    }
}
