/*
 * Holds a heading in a full-width box with the same 16dp by 8dp padding that ListButton uses, so
 * headings and rows share the same insets.
 */
package org.daldano.androidtv.ui.base.list

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ListSection(headingContent: @Composable () -> Unit, modifier: Modifier = Modifier) {
	Box(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) { headingContent() }
}
