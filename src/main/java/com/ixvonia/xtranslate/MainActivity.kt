/*
 * Builds the app's whole UI inside one activity: a themed Scaffold whose bottom bar and NavHost
 * share one nav controller, with each route mapped to a screen. Two view models are created at
 * activity scope and passed into the screens, so five routes share one TranslationViewModel.
 */
package com.ixvonia.xtranslate

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ixvonia.xtranslate.ui.screens.ConversationScreen
import com.ixvonia.xtranslate.ui.screens.ImageScanScreen
import com.ixvonia.xtranslate.ui.screens.TextVoiceScreen
import com.ixvonia.xtranslate.ui.screens.VoiceTextScreen
import com.ixvonia.xtranslate.ui.screens.VoiceVoiceScreen
import com.ixvonia.xtranslate.ui.theme.XtranslateTheme
import com.ixvonia.xtranslate.viewmodel.ConversationViewModel
import com.ixvonia.xtranslate.viewmodel.TranslationViewModel

class MainActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContent {
			XtranslateTheme {
				val navController = rememberNavController()
				// viewModel() resolves against the activity's ViewModelStore, so this instance
				// survives recomposition and configuration changes and is shared by every route
				// given vm.
				val vm: TranslationViewModel = viewModel()
				val convoVm: ConversationViewModel = viewModel()
				// The Scaffold's padding is applied to NavHost so screen content is not drawn
				// under the bottom bar.
				Scaffold(
					bottomBar = { BottomBar(navController) }
				) { padding ->
					NavHost(
						navController = navController,
						startDestination = Route.Convo.path,
						modifier = Modifier.padding(padding)
					) {
						// Convo is the start destination and the only route given convoVm.
						composable(Route.Convo.path) { ConversationScreen(convoVm) }
						composable(Route.VoiceVoice.path) { VoiceVoiceScreen(vm) }
						composable(Route.VoiceText.path) { VoiceTextScreen(vm) }
						composable(Route.TextVoice.path) { TextVoiceScreen(vm) }
						composable(Route.Scan.path) { ImageScanScreen(vm) }
						composable(Route.Settings.path) { SettingsRouteContent(vm) }
					}
				}
			}
		}
	}
}
