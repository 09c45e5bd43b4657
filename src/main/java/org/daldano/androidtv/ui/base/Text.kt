/*
 * Draws one string through BasicText with a fixed color and a 16sp size, so callers supply only
 * the text and a modifier.
 */
package org.daldano.androidtv.ui.base

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

@Composable
fun Text(text: String, modifier: Modifier = Modifier) {
	// Light text: every surface of the settings screens is dark.
	BasicText(text = text, modifier = modifier, style = TextStyle(color = Color(0xFFF0F0F0), fontSize = 16.sp))
}
