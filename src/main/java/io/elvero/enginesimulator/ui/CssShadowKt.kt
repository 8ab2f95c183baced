@file:JvmName("CssShadowKt")

package io.elvero.enginesimulator.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.elvero.enginesimulator.design.DTShadow

/**
 * Ombres portées CSS du design, filtrées sur [inset] et approximées en raster
 * (cf [CssShadow]).
 *
 * Le paramètre [radius] = rayon de coin de l'élément ; [border] = épaisseur de
 * bord, découpée du vide des ombres `inset`.
 */
fun Modifier.cssShadows(
    shadows: List<DTShadow>,
    inset: Boolean,
    radius: Dp,
    border: Dp = 0.dp,
): Modifier {
    val kept = shadows.filter { it.inset == inset }
    // Only shadows of the requested kind are kept. With none, the modifier is returned unchanged
    // and no node is added.
    if (kept.isEmpty()) return this
    return then(CssShadowsElement(kept, radius, border))
}
