package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.cockpit.IgnitionMode
import io.elvero.enginesimulator.design.DTDash
import io.elvero.enginesimulator.design.toComposeColor

/**
 * The console ignition tumbler: an optional caption beside a 44dp pressable hit box that holds a
 * 36dp face with a 16dp power glyph. The caption is shown when `ConsoleLabelRule` allows it for
 * the available width.
 */
@Composable
fun IgnitionButton(
    label: String,
    mode: IgnitionMode,
    running: Boolean,
    disabled: Boolean,
    pressed: Boolean,
    blocked: Boolean,
    interaction: Modifier,
    modifier: Modifier = Modifier,
    /** Wrap the label to two lines instead of keeping it on one. */
    multiline: Boolean = false,
    /** The width left for this button; null always shows the label. */
    availableWidth: Double? = null
) {
    // 18dp is half the 36dp face, so both shadow passes trace the same circle as CircleShape. The
    // outer pass comes before the clip so it is not cut away; the inset pass comes after the fill
    // so it draws on top.
    val faceRadius = Dp(IgnitionButtonLook.faceRadius.toFloat())
    val faceShape = CircleShape
    val faceSize = DTDash.Ignition.FACE.dp
    val textMeasurer = rememberTextMeasurer()
    // One-line width in dp: pixels divided by density, e.g. 120px at density 2.0 gives 60dp. It
    // uses the same style as the drawn caption so the two agree.
    val captionUnscaled = textMeasurer.measure(
        label,
        StatusWellLayout.textStyle(DTDash.Ignition.caption, IgnitionButtonLook.caption(running).toComposeColor()),
        softWrap = false
    ).size.width / LocalDensity.current.density
    // The row's width with the caption is 2 + caption + 6dp gap + 44dp hit box, e.g. a 60dp
    // caption needs 112. This stays null when no width is given.
    val labelFits = availableWidth?.let { available ->
        ConsoleLabelRule.shows(available, DTDash.Frame.IGNITION_CAPTION_HIDE_WIDTH, 2.0 + (captionUnscaled + DTDash.Ignition.GAP + DTDash.Ignition.TAP))
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(DTDash.Ignition.GAP.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Null counts as fitting; only an explicit false hides the caption.
        if (labelFits != false) {
            // Single-line mode throws if the caption style has no line height. Multiline caps the
            // width at 130dp so long labels break into the two allowed lines.
            BasicText(
                text = label,
                // Cleared from the semantics tree.
                modifier = Modifier.clearAndSetSemantics { }.then(if (multiline) Modifier.widthIn(max = 130.dp) else Modifier.cssLineBox(checkNotNull(DTDash.Ignition.caption.lineHeight))),
                style = StatusWellLayout.textStyle(DTDash.Ignition.caption, IgnitionButtonLook.caption(running).toComposeColor()),
                softWrap = multiline,
                maxLines = if (multiline) 2 else 1
            )
        }
        // The pressable tumbler face.
        Box(
            modifier = Modifier
                .size(DTDash.Ignition.TAP.dp)
                .pressFeedback(pressed)
                .graphicsLayer { this.alpha = if (disabled || blocked) DTDash.Ignition.DISABLED_OPACITY.toFloat() else 1f }
                .then(interaction),
            contentAlignment = Alignment.Center
        ) {
            // The tumbler: outer and inset shadows, the mode fill and a 2dp rim.
            Box(
                modifier = Modifier
                    .size(faceSize)
                    .cssShadows(DTDash.Ignition.faceShadows, false, faceRadius)
                    .clip(faceShape)
                    .background(IgnitionButtonLook.face(mode).toComposeColor())
                    .cssShadows(DTDash.Ignition.faceShadows, true, faceRadius, DTDash.Ignition.BORDER_WIDTH.dp)
                    .border(DTDash.Ignition.BORDER_WIDTH.dp, DTDash.Ignition.border.toComposeColor(), faceShape),
                contentAlignment = Alignment.Center
            ) {
                // The power glyph.
                SymbolIcon(
                    R.drawable.ic_ms_power_settings_new,
                    DTDash.Ignition.GLYPH_SIZE.dp,
                    IgnitionButtonLook.glyph(mode).toComposeColor()
                )
            }
        }
    }
}
