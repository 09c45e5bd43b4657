/*
 * Draws a radio indicator from a single Box whose modifier order forms both parts: a ring from the
 * border, then an inner disc that is drawn only when checked.
 */
package org.daldano.androidtv.ui.base.form

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * A circle, filled when checked. Display only: the row around it takes the click.
 */
@Composable
fun RadioButton(checked: Boolean, modifier: Modifier = Modifier) {
	// The ring and the disc share this color, so checked and unchecked differ in both the outline
	// and the fill.
	val color = if (checked) Color(0xFF00A4DC) else Color(0xFF9E9E9E)
	// The ring is 20dp across and the 5dp padding comes before background, so the disc is 20 - 2×5
	// = 10dp across. The selected semantics is what exposes the state, since the Box has no toggle
	// behavior of its own.
	Box(
		modifier
			.semantics { selected = checked }
			.size(20.dp)
			.border(2.dp, color, CircleShape)
			.padding(5.dp)
			.background(if (checked) color else Color.Transparent, CircleShape)
	)
}
