/*
 * Lets screens reach a Router through composition. Reading LocalRouter with no provider above it
 * throws "No Router provided".
 */
package org.daldano.androidtv.ui.navigation

import androidx.compose.runtime.staticCompositionLocalOf

interface Router {
	/** Leaves the current screen. */
	fun back()
}

val LocalRouter = staticCompositionLocalOf<Router> { error("No Router provided") }
