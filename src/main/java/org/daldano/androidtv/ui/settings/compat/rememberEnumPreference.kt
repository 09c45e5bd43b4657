/*
 * Connects UserPreferences to Compose. PreferenceState wraps snapshot state that is read once from
 * storage, and its setter writes storage before the state, so any recomposition sees a value that
 * is already saved.
 */
package org.daldano.androidtv.ui.settings.compat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.daldano.androidtv.preference.EnumPreference
import org.daldano.androidtv.preference.UserPreferences

/**
 * State that starts from the stored value; each assignment is stored before it recomposes.
 */
@Composable
fun <T : Enum<T>> rememberEnumPreference(
	preferences: UserPreferences,
	preference: EnumPreference<T>,
): MutableState<T> = remember(preferences, preference) { PreferenceState(preferences, preference) }

private class PreferenceState<T : Enum<T>>(
	private val preferences: UserPreferences,
	private val preference: EnumPreference<T>,
) : MutableState<T> {
	/**
	 * Read once, when the state is created. Changes that other code makes to storage afterwards
	 * are not reflected here.
	 */
	private val state = mutableStateOf(preferences[preference])

	override var value: T
		get() = state.value
		set(value) {
			preferences[preference] = value
			state.value = value
		}

	override fun component1(): T = value
	/**
	 * The returned setter assigns through value, so writes made through destructuring are stored
	 * as well.
	 */
	override fun component2(): (T) -> Unit = { value = it }
}
