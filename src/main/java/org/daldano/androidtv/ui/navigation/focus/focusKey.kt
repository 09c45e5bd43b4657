/*
 * Adds a test tag and a remembered FocusRequester to one item, and asks for focus from an effect
 * that runs after the item enters composition.
 */
package org.daldano.androidtv.ui.navigation.focus

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag

/**
 * Names the item by key; the selected item takes focus once, when it first appears.
 */
fun Modifier.focusKey(key: String, selected: Boolean): Modifier = composed {
	val requester = remember { FocusRequester() }
	// Keyed on key alone. If selected turns true later, no focus request follows, while a changed
	// key runs the effect again with the selected value current at that time.
	LaunchedEffect(key) {
		if (selected) requester.requestFocus()
	}
	testTag(key).focusRequester(requester)
}
