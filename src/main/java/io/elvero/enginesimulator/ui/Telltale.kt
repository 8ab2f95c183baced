package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.cockpit.ModeFxTimeline
import io.elvero.enginesimulator.cockpit.TelltaleKind
import io.elvero.enginesimulator.design.toComposeColor

/**
 * One LED telltale at 12 dp (the 14-unit icon scaled to 12 dp) — glyph in the
 * state colour, the glow only when lit, and a blink driven by the mode FX clock
 * anchored when blinking starts.
 */
@Composable
fun Telltale(kind: TelltaleKind, on: Boolean, blink: Boolean, modifier: Modifier = Modifier) {
    // With reduced motion the blink is disabled: the glyph stays steady and no
    // per-frame loop runs.
    val reduced = LocalReducedMotion.current
    val blinking = blink && !reduced
    // Blink phase is anchored at the first frame of the effect; restarting the
    // effect when blinking toggles resets the anchor.
    val blinkSeconds = remember { mutableDoubleStateOf(0.0) }
    LaunchedEffect(blinking) {
        blinkSeconds.doubleValue = 0.0
        if (!blinking) return@LaunchedEffect
        // The first frame's timestamp becomes the baseline, so blinkSeconds starts at 0 on the
        // first blinking frame.
        val baseline = withFrameNanos { it }
        // Runs every frame until the effect is cancelled, when blinking changes or the composable
        // leaves composition.
        while (true) withFrameNanos { t -> blinkSeconds.doubleValue = (t - baseline) / 1.0e9 }
    }
    // The State object stays the same across recompositions, so using it as a remember key never
    // rebuilds the cache; the draw block reads its current value instead.
    val blinkState = rememberUpdatedState(blinking)
    val desc = stringResource(TelltaleLook.nameRes(kind))
    // The art is rebuilt only when the kind changes.
    val art = remember(kind) { TelltaleArt(kind, TachText.typeface(TelltaleLook.textType.weight)) }
    // Exposed to accessibility only while lit, as an image rather than an
    // interactive control.
    val sized = modifier.size(12.dp)
    val semantic = if (on) {
        Modifier.semantics {
            contentDescription = desc
            role = Role.Image
        }
    } else Modifier
    // Test tag per telltale kind.
    val armed = sized.then(semantic).testTag("telltale" + kind.name)

    // Colour, glow, tint and layer bounds are cached; the per-frame blink alpha
    // is read in the draw block.
    val draw = remember(kind, on, art, blinkState) {
        fun CacheDrawScope.draw(): DrawResult {
            val glyph = TelltaleLook.color(kind, on).toComposeColor().toArgb()
            // Scale from the 14-unit icon space to 12 dp in pixels.
            val s = (12.dp.toPx() / 14.0).toFloat()
            val glow = if (on) {
                art.glow(s, (density * TelltaleLook.GLOW_SIGMA).toFloat())
            } else null
            val onTint = ColorFilter.tint(TelltaleLook.onColor(kind).toComposeColor())
            // saveLayer bounds: the canvas plus 1 px and the glow's offset; one
            // Paint per instance, reused across frames.
            val pad = 1f + (if (glow != null) -minOf(glow.left, glow.top) else 0f)
            val layerBounds = Rect(-pad, -pad, size.width + pad, size.height + pad)
            val alphaPaint = Paint()
            return onDrawBehind {
                // Reading these states in the draw phase triggers only a redraw each frame, not
                // recomposition or a cache rebuild.
                val blinkAlpha = if (blinkState.value)
                    ModeFxTimeline.blinkAlpha(blinkSeconds.doubleValue) else 1f
                val canvas = drawContext.canvas
                // The offscreen layer is used only when alpha is below 1; glow and glyph then fade
                // as one group.
                val isolate = blinkAlpha < 1f
                if (isolate) {
                    alphaPaint.alpha = blinkAlpha
                    canvas.saveLayer(layerBounds, alphaPaint)
                }
                // a) lit-only glow under the glyph, tinted to the ON colour.
                if (glow != null) {
                    drawImage(glow.image, Offset(glow.left, glow.top),
                        colorFilter = onTint)
                }
                // b) the glyph, scaled to device px on the native canvas.
                val nc = canvas.nativeCanvas
                nc.save()
                nc.scale(s, s)
                art.draw(nc, glyph, on)
                // Must restore before canvas.restore, which pops the layer on the same underlying
                // save stack.
                nc.restore()
                if (isolate) canvas.restore()
            }
        }
        // One lambda per remember keys, so drawWithCache keeps its cache between recompositions.
        val block: CacheDrawScope.() -> DrawResult = { draw() }
        block
    }
    Spacer(armed.drawWithCache(draw))
}
