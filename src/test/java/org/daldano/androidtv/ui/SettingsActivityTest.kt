/*
 * Runs the settings screen under Robolectric with HEVC level 5.1 stored first. It then reads the
 * Compose semantics by test tag to check the row order, that the stored row is selected and
 * focused, and that a click stores another level and finishes the activity.
 */
package org.daldano.androidtv.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.daldano.androidtv.preference.UserPreferences
import org.daldano.androidtv.preference.constant.HEVCLevel
import org.daldano.androidtv.semanticsNodes
import org.daldano.androidtv.ui.settings.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
	@After
	fun tearDown() {
		// Koin keeps one global container between tests, and starting it again while it runs
		// throws, so each test must stop it.
		stopKoin()
	}

	@Test
	fun storedLevelIsCheckedAndAClickStoresAnotherAndGoesBack() {
		val preferences = GlobalContext.get().get<UserPreferences>()
		preferences[UserPreferences.userHEVCLevel] = HEVCLevel.LEVEL_5_1
		val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

		// Untagged nodes all fall under the null key, and associateBy keeps each key where it
		// first appears, so the key order follows the node order.
		val rows = semanticsNodes(activity).associateBy { it.config.getOrNull(SemanticsProperties.TestTag) }
		assertEquals(
			listOf(null, "hevc_level_auto", "hevc_level_level_4", "hevc_level_level_4_1"),
			rows.keys.take(4),
		)
		val current = rows.getValue("hevc_level_level_5_1").config
		assertEquals(listOf("Level 5.1", "3840×2160 at 60 fps"), current[SemanticsProperties.Text].map { it.text })
		assertEquals(true, current[SemanticsProperties.Selected])
		assertEquals(true, current[SemanticsProperties.Focused])
		assertEquals(false, rows.getValue("hevc_level_auto").config[SemanticsProperties.Selected])

		// Calls the row's click action directly rather than through touch input.
		rows.getValue("hevc_level_level_4").config[SemanticsActions.OnClick].action!!()
		assertEquals(HEVCLevel.LEVEL_4, preferences[UserPreferences.userHEVCLevel])
		assertTrue(activity.isFinishing)
	}
}
