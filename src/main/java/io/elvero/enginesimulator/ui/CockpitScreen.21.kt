/*
 * Supplies the cockpit screen's settings button and pedal hint. One helper reads name resources
 * from the presentation of the model's current cockpit display. Another replaces the button's
 * accessibility semantics so that activation is routed through the model's input. A third builds
 * an arrow path.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.input.TouchTarget

// Name resources shown on the settings button: engine, transmission and tune.
internal fun settingsNameRes(model: AndroidAppModel): Triple<Int, Int, Int> {
    val presentation = presentationOf(model, model.cockpit.display)
    return Triple(presentation.engineNameRes, presentation.transmissionNameRes, presentation.tuneNameRes)
}

/**
 * Replaces all child semantics with one button node. Disabled is announced to accessibility
 * services, while locked only suppresses the action without being announced.
 */
internal fun Modifier.settingsSemantics(
    description: String,
    stateText: String,
    disabled: Boolean,
    label: String,
    locked: Boolean,
    model: AndroidAppModel,
): Modifier =
    clearAndSetSemantics {
        role = Role.Button
        contentDescription = description
        stateDescription = stateText
        if (disabled) this.disabled()
        onClick(label) {
            if (!disabled && !locked) model.input.accessibilityActivate(TouchTarget.Settings)
            // Reports the action as handled even when it was suppressed.
            true
        }
    }

// Arrow outline on a unit grid, scaled by k and placed at origin.
internal fun pedalHintPath(origin: Offset, k: Float): Path {
    return Path().apply {
        // Maps a grid point to canvas coordinates, so origin (100,50) with k=2 puts (12,3.5) at
        // (124,57).
        fun at(x: Float, y: Float) = Offset(origin.x + x * k, origin.y + y * k)
        val start = at(12f, 3.5f)
        moveTo(start.x, start.y)
        // From the tip at (12,3.5) the path goes to the right barb, down the shaft to 20.5, back
        // up, and to the left barb, and close() joins (4,12) back to the tip.
        listOf(20f to 12f, 15f to 12f, 15f to 20.5f, 9f to 20.5f, 9f to 12f, 4f to 12f).forEach { (x, y) ->
            val point = at(x, y)
            lineTo(point.x, point.y)
        }
        close()
    }
}
