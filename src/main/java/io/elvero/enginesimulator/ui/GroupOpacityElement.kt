/*
 * Carries an alpha and an outset into a GroupOpacityNode, creating the node once and later copying
 * changed values onto the existing node; data-class equality lets unchanged values skip the
 * update.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Dp

internal data class GroupOpacityElement(
    val alpha: Float,
    val outset: Dp,
) : ModifierNodeElement<GroupOpacityNode>() {

    override fun create(): GroupOpacityNode = GroupOpacityNode(alpha, outset)

    override fun update(node: GroupOpacityNode) {
        node.alpha = alpha
        node.outset = outset
        // The node's fields are plain vars, so the new values are only drawn if a redraw is
        // requested here.
        node.invalidateDraw()
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "groupOpacity"
        properties["alpha"] = alpha
        properties["outset"] = outset
    }
}
