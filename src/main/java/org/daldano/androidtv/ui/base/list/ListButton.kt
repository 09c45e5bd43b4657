/*
 * Lays out one clickable list row. The heading and an optional caption are stacked in a column
 * that takes the spare width, and optional trailing content sits at the end.
 */
package org.daldano.androidtv.ui.base.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A focusable row; focus shows as a lighter background.
 */
@Composable
fun ListButton(
	onClick: () -> Unit,
	headingContent: @Composable () -> Unit,
	modifier: Modifier = Modifier,
	captionContent: (@Composable () -> Unit)? = null,
	trailingContent: (@Composable () -> Unit)? = null,
) {
	// Remembered so that the same source survives recomposition. It is the one passed to
	// clickable, so the focus it reports is this row's own focus.
	val interactionSource = remember { MutableInteractionSource() }
	val focused by interactionSource.collectIsFocusedAsState()
	// indication = null turns off clickable's default visual feedback, leaving the background as
	// the only cue. background follows fillMaxWidth so it spans the whole row, and padding comes
	// last so the content is inset inside the tinted area.
	Row(
		modifier
			.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
			.fillMaxWidth()
			.background(if (focused) Color(0xFF3A3A3A) else Color.Transparent, RoundedCornerShape(6.dp))
			.padding(horizontal = 16.dp, vertical = 8.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// weight(1f) gives the column all the width left over after the trailing content, which
		// pushes that content to the row's end.
		Column(Modifier.weight(1f)) {
			headingContent()
			captionContent?.invoke()
		}
		trailingContent?.invoke()
	}
}
