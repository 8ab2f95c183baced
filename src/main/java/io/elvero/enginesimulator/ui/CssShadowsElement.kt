/*
 * Carries the shadow list, radius and border to a CssShadowsNode: create builds the node once, and
 * update pushes changed values into the existing node. Because this is a data class, Compose calls
 * update only when one of these fields differs.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Dp

import io.elvero.enginesimulator.design.DTShadow

internal data class CssShadowsElement(
    val shadows: List<DTShadow>,
    val radius: Dp,
    val border: Dp,
) : ModifierNodeElement<CssShadowsNode>() {
    override fun create(): CssShadowsNode = CssShadowsNode(shadows, radius, border)
    override fun update(node: CssShadowsNode) {
        node.shadows = shadows
        node.radius = radius
        node.border = border
        // Drops the previous render so the next draw rebuilds it from the new fields, which are
        // set before the invalidation.
        node.rendered = null
        node.invalidateDraw() // redessine avec les nouveaux paramètres
    }
    override fun InspectorInfo.inspectableProperties() {
        name = "cssShadows"
        properties["shadows"] = shadows
        properties["radius"] = radius
        properties["border"] = border
    }
}
