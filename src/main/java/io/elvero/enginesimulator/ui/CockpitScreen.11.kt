package io.elvero.enginesimulator.ui

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.ModeFxTimeline
import io.elvero.enginesimulator.design.toComposeBrush

/** Fills the dash background with the theme's panel brush, built once per size. */
internal fun CacheDrawScope.drawPanelBackground(theme: CockpitTheme): DrawResult {
    // Built outside onDrawBehind, so the brush is reused across frames until the size changes.
    val brush = theme.panel.toComposeBrush(size)
    return onDrawBehind { drawRect(brush) }
}

/** Full‑screen wiper that slides during a mode swap. */
internal fun ContentDrawScope.drawModeWipe(model: AndroidAppModel) {
    // Drawn first so the wipe paints over the UI; the early returns then leave just the UI.
    drawContent()                                              // UI beneath
    val cue = model.modeFx.cue ?: return
    val offset = ModeFxTimeline.wipeOffset(model.modeFx.elapsedMs) ?: return
    val wipe = CockpitTheme.of(cue.mode).wipe
    val brush = ModeFxTimeline.wipeGradient(wipe).toComposeBrush(size)
    // Offset is a fraction of the width: 0.25 on a 400 px screen shifts the wipe 100 px right.
    translate(left = offset.toFloat() * size.width, top = 0f) {
        drawRect(brush)
    }
}

/** Current angle of the speed needle. */
internal fun speedNeedleDeg(model: AndroidAppModel): Double = model.cockpit.speedNeedleDeg

/** Current angle of the main needle. */
internal fun needleDeg(model: AndroidAppModel): Double = model.cockpit.needleDeg
