package io.elvero.enginesimulator.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

/**
 * Decorative icon from a drawable resource, drawn at [size] and tinted with [tint].
 * The content description is always null.
 */
@Composable
internal fun SymbolIcon(
    @DrawableRes id: Int,
    size: Dp,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // With a null description, accessibility services skip this icon. Any spoken label must come
    // from the surrounding control.
    Icon(
        painter = painterResource(id),
        contentDescription = null,
        modifier = modifier.size(size),
        tint = tint,
    )
}
