package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTEasing
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTGradient
import io.elvero.enginesimulator.design.DTShadow
import io.elvero.enginesimulator.design.DTTransition
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Gate-cell look resolved from the design tokens for the Compose renderer: the colour transition's
 * timing, the fills, the shadows and the state colours.
 */
object GateCellLook {
    private val colorTransition: DTTransition
    val durationMs: Int
    val easing: DTEasing
    val fill: DTGradient.Linear
    val selectedFill: DTGradient.Linear
    /**
     * Rounds up the largest outer reach across both states. For example, spread 2, offset (0, 4)
     * and blur 8 give 2 + 4 + 12 = 18. maxOf throws if neither state has an outer shadow.
     */
    val shadowReach: Double

    init {
        // first throws if no transition targets "color", so the object fails on first access.
        colorTransition = DT.Motion.gateCellTransition.first { it.property == "color" }
        // The token duration is in seconds; 0.18 becomes 180.
        durationMs = (colorTransition.duration * 1000.0).roundToInt()
        easing = colorTransition.easing
        // Both casts throw if a token is not a linear gradient.
        fill = DT.Gradients.gateCellBackground as DTGradient.Linear
        selectedFill = DT.Gradients.gateCellPressedBackground as DTGradient.Linear
        // How far the outer shadows of both states reach past the cell.
        shadowReach = ceil(listOf(false, true).flatMap { shadows(it) }.filterNot(DTShadow::inset).maxOf { shadow ->
            shadow.spread + maxOf(abs(shadow.x), abs(shadow.y)) + shadow.blur * 1.5
        })
    }

    fun shadows(selected: Boolean): List<DTShadow> {
        return if (selected) {
            DT.Shadows.gateCellPressedShadow
        } else {
            DT.Shadows.gateCellShadow
        }
    }

    fun textColor(progress: Float): DTColor = mixSrgb(
        DT.Colors.benchCockpitText,
        DT.Colors.gateCellPressedColor,
        progress,
    )

    fun borderColor(progress: Float): DTColor = mixSrgb(
        DT.Colors.gateCellBorderColor,
        DT.Colors.gateCellPressedBorderColor,
        progress,
    )

    /**
     * Returns the gradient under the state overlay: the selected fill only once the transition is complete.
     */
    fun baseFill(progress: Float): DTGradient.Linear {
        return if (progress >= 1f) selectedFill else fill
    }

    fun overlayAlpha(progress: Float): Float {
        // The overlay is invisible at both ends. At 0 the plain fill shows, and at 1 baseFill
        // already returns the selected fill. In between, alpha tracks progress, so 0.4 gives 0.4.
        return if (progress > 0f && progress < 1f) progress else 0f
    }
}
