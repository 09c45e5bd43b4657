/*
 * Shows a settings list for picking the stored HEVC level preference: a heading, an automatic row,
 * then a second heading with one radio row per remaining enum entry. Choosing any row writes the
 * preference through the delegated state and then calls router.back(), so the screen closes on
 * every choice.
 */
package org.daldano.androidtv.ui.settings.screen.playback

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.daldano.androidtv.R
import org.daldano.androidtv.preference.UserPreferences
import org.daldano.androidtv.preference.constant.HEVCLevel
import org.daldano.androidtv.ui.base.Text
import org.daldano.androidtv.ui.base.form.RadioButton
import org.daldano.androidtv.ui.base.list.ListButton
import org.daldano.androidtv.ui.base.list.ListSection
import org.daldano.androidtv.ui.navigation.LocalRouter
import org.daldano.androidtv.ui.navigation.focus.focusKey
import org.daldano.androidtv.ui.settings.compat.rememberEnumPreference
import org.daldano.androidtv.ui.settings.composable.SettingsColumn
import org.koin.compose.koinInject

@Composable
fun SettingsPlaybackHEVCLevelScreen() {
	val router = LocalRouter.current
	val userPreferences = koinInject<UserPreferences>()

	// Reading this delegate gives the stored enum value, and assigning to it persists a new one,
	// which the click handlers rely on.
	var userHEVCLevel by rememberEnumPreference(userPreferences, UserPreferences.userHEVCLevel)
	// AUTO is left out because it has its own row above, and the other entries keep their
	// declaration order.
	val manualOptions = HEVCLevel.entries.filter { it != HEVCLevel.AUTO }

	SettingsColumn {
		item { ListSection(headingContent = { Text(stringResource(R.string.playback_hevc_level_title)) }) }

		item {
			ListButton(
				modifier = Modifier.focusKey("hevc_level_auto", selected = userHEVCLevel == HEVCLevel.AUTO),
				onClick = {
					userHEVCLevel = HEVCLevel.AUTO
					router.back()
				},
				headingContent = { Text(stringResource(R.string.playback_hevc_level_auto)) },
				trailingContent = {
					RadioButton(checked = userHEVCLevel == HEVCLevel.AUTO)
				}
			)
		}
		item { ListSection(headingContent = { Text(stringResource(R.string.playback_hevc_level_manual_overrides)) }) }

		// Each focus key is "hevc_level_" plus the lowercased entry name. Enum names are unique
		// and AUTO is filtered out, so no key repeats or clashes with "hevc_level_auto".
		items(manualOptions) { option ->
			ListButton(
				modifier = Modifier.focusKey("hevc_level_${option.name.lowercase()}", selected = userHEVCLevel == option),
				onClick = {
					userHEVCLevel = option
					router.back()
				},
				headingContent = { Text(option.label) },
				captionContent = { Text(option.hint) },
				trailingContent = {
					RadioButton(checked = userHEVCLevel == option)
				}
			)
		}
	}
}
