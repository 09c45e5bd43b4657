/*
 * Wraps LazyColumn so that every settings list fills the screen over the same fixed background,
 * with the caller adding rows through the LazyListScope content.
 */
package org.daldano.androidtv.ui.settings.composable

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun SettingsColumn(modifier: Modifier = Modifier, content: LazyListScope.() -> Unit) {
	LazyColumn(modifier.fillMaxSize().background(Color(0xFF141414)), content = content)
}
