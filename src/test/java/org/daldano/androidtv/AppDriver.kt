/*
 * Helpers for Robolectric app tests. waitUntil keeps running the paused main looper while
 * background threads work. semanticsNodes finds the Compose root in an activity's view tree and
 * reads its semantics.
 */
package org.daldano.androidtv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds, while background work (pairing, HTTP) goes on. */
fun waitUntil(condition: () -> Boolean) {
	// At most 1500 rounds of 10 ms sleeps, about 15 seconds. The looper is idled before each
	// check, so posted UI updates are visible to the condition.
	repeat(1500) {
		shadowOf(Looper.getMainLooper()).idle()
		if (condition()) return
		Thread.sleep(10)
	}
	throw AssertionError("timed out")
}

/** The merged semantics of the Compose content that the activity shows. */
fun semanticsNodes(activity: Activity): List<SemanticsNode> {
	// A depth-first search for the first view that is a RootForTest. The !! below fails when the
	// activity shows no Compose content.
	fun root(view: View): RootForTest? = view as? RootForTest
		?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
	shadowOf(Looper.getMainLooper()).idle()
	return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
}
