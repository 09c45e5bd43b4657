/*
 * Shows the HEVC level settings screen inside a Koin context, so the screen can resolve injected
 * objects. It also provides a Router whose back() finishes this activity, so leaving the screen
 * closes it.
 */
package org.daldano.androidtv.ui.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import org.daldano.androidtv.ui.navigation.LocalRouter
import org.daldano.androidtv.ui.navigation.Router
import org.daldano.androidtv.ui.settings.screen.playback.SettingsPlaybackHEVCLevelScreen
import org.koin.compose.KoinContext

class SettingsActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val router = object : Router {
			override fun back() = finish()
		}
		setContent {
			KoinContext {
				CompositionLocalProvider(LocalRouter provides router) {
					SettingsPlaybackHEVCLevelScreen()
				}
			}
		}
	}
}
