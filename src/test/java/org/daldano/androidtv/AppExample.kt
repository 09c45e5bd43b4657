/*
 * Two printing drivers. connect launches the manifest's launcher activity, types an address, waits
 * for an outcome and prints the visible texts and the next screen. hevcLevel scrolls the settings
 * list through semantics until a row shows the wanted text, clicks it and prints the stored
 * preference.
 */
package org.daldano.androidtv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.daldano.androidtv.databinding.FragmentServerAddBinding
import org.daldano.androidtv.preference.UserPreferences
import org.daldano.androidtv.ui.settings.SettingsActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app in Robolectric for the README's commands: connect types -Daddress into the
 * launcher screen; hevcLevel chooses -Dlevel (a label such as "Level 5.1", or "Auto").
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
	/**
	 * Each Robolectric test's application starts Koin anew, so it has to be stopped between tests.
	 */
	@After
	fun tearDown() = stopKoin()

	@Test
	fun connect() {
		val context = RuntimeEnvironment.getApplication()
		// Resolved from the manifest, so the run uses whichever activity is the launcher.
		val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
		@Suppress("UNCHECKED_CAST")
		val type = Class.forName(launch.component!!.className) as Class<Activity>
		val activity = Robolectric.buildActivity(type, launch).setup().get()
		// Binds to the first child of the content frame, which setContentView(binding.root) makes
		// the screen's root view.
		val screen = FragmentServerAddBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
		screen.address.setText(System.getProperty("address", ""))
		screen.confirm.performClick()
		// Waits for either outcome: a started activity on success, or a non-empty error message on
		// failure.
		waitUntil { shadowOf(activity).peekNextStartedActivity() != null || screen.error.text.isNotEmpty() }

		// Prints only views that are visible and have text, each named by its resource entry, for
		// example "error: Server answered 503".
		for (view in listOf(screen.title, screen.addressLabel, screen.address, screen.confirm, screen.irohResume, screen.error, screen.irohBuildIdentity)) {
			if (view.visibility == View.VISIBLE && view.text.isNotEmpty()) println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
		}
		val next = shadowOf(activity).peekNextStartedActivity()?.component?.className
		// Falls back to the launcher's own class name when no other activity was started.
		println("open screen: ${next ?: type.name}")
	}

	@Test
	fun hevcLevel() {
		val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
		val wanted = System.getProperty("level", "")
		// Scrolls down the list, as the remote's D-pad would, until the level shows.
		var row: SemanticsNode? = null
		for (attempt in 1..20) {
			val nodes = semanticsNodes(activity)
			// Matches a node whose merged texts include one equal to wanted, so "Level 5.1"
			// matches only the row that has that exact text.
			row = nodes.firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == wanted } }
			if (row != null) break
			// Scrolls the first node that offers ScrollBy down by 200 pixels. After 20 attempts
			// with no match, checkNotNull below fails with the wanted text.
			nodes.first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 200f)
		}
		checkNotNull(row) { "no level \"$wanted\" on the screen" }
		// Runs the row's semantic click action directly.
		row.config[SemanticsActions.OnClick].action!!()
		// Reads the stored value back from the UserPreferences singleton held by Koin.
		println("stored userHEVCLevel: ${GlobalContext.get().get<UserPreferences>()[UserPreferences.userHEVCLevel]}")
		println("settings screen closed: ${activity.isFinishing}")
	}
}
