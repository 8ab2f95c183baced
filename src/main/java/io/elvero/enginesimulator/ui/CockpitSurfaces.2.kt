package io.elvero.enginesimulator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.elvero.enginesimulator.cockpit.IgnitionMode
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeBrush
import io.elvero.enginesimulator.design.toComposeColor

/**
 * Modifier factories that map the look models onto Compose, applied at the call site
 * (`Modifier.then(…)`). These are stateless mappings.
 */
internal object CockpitSurfaces {

    /** Bench manual gate: the rounded rail, with outset shadows beneath and inset shadows on top. */
    val gateRail: Modifier = run {
        val radius = ManualGateLook.railRadius.dp
        // Outset shadows come before the clip so they can reach outside the rail. Inset shadows
        // come after the fill so they are painted over it.
        Modifier
            .cssShadows(ManualGateLook.railShadows, false, radius)
            .clip(RoundedCornerShape(radius))
            .background(ManualGateLook.railColor.toComposeColor())
            .cssShadows(ManualGateLook.railShadows, true, radius)
    }

    /** A gate-rail end cap: a circular disc with outset and inset shadows. */
    val gateRailCap: Modifier = run {
        // The cap is a circle, so the shadow corner radius is half its size, matching CircleShape.
        val radius = (ManualGateLook.capSize / 2.0).dp
        Modifier
            .cssShadows(ManualGateLook.capShadows, false, radius)
            .clip(CircleShape)
            .background(ManualGateLook.capColor.toComposeColor())
            .cssShadows(ManualGateLook.capShadows, true, radius)
    }

    /** The recessed rounded track drawn behind the pedal. */
    val pedalTrack: Modifier = run {
        val radius = DT.Radii.benchPedalTrackRadius.dp
        Modifier
            .clip(RoundedCornerShape(radius))
            .background(DT.Colors.benchPedalTrackBackground.toComposeColor())
            .cssShadows(PedalLook.trackShadows, true, radius)
    }

    /**
     * The pedal face: a size-dependent gradient between outset and inset shadows, with a rounded
     * border on top.
     */
    val pedalFace: Modifier = run {
        val radius = DT.Radii.pedalFaceRadius.dp
        val border = DT.Sizes.pedalFaceBorderWidth.dp
        Modifier
            .cssShadows(PedalLook.faceShadows, false, radius)
            .clip(RoundedCornerShape(radius))
            // Keep the brush built inside drawWithCache so a resize rebuilds it for the new size.
            .drawWithCache {
                val background = PedalLook.faceBackground.toComposeBrush(size)
                onDrawBehind { drawRect(background) }
            }
            .cssShadows(PedalLook.faceShadows, true, radius, border)
            // The border is painted over the gradient.
            .border(border, DT.Colors.pedalFaceBorderColor.toComposeColor(), RoundedCornerShape(radius))
    }

    /** The inner groove strip of the pedal face, clipped to its own rounded shape. */
    val pedalGroove: Modifier = run {
        val radius = DT.Radii.pedalFaceIRadius.dp
        Modifier
            .cssShadows(PedalLook.grooveShadows, false, radius)
            .clip(RoundedCornerShape(radius))
            .background(DT.Colors.pedalFaceIBackground.toComposeColor())
            .cssShadows(PedalLook.grooveShadows, true, radius)
    }

    /**
     * Colour of the top line drawn by settingsButton.
     */
    val settingsLine: Color = DT.Colors.benchSettingsBorderTopColor.toComposeColor()

    /**
     * Width of that top line, also used as the button's top padding.
     */
    val settingsLineWidth: Dp = DT.Sizes.benchSettingsBorderTopWidth.dp

    /** The ignition switch: a vertical gradient per [mode], dimmed when [disabled], with a 1dp border. */
    fun ignition(mode: IgnitionMode, disabled: Boolean): Modifier {
        val colors = when (mode) {
            // OFF and CRANKING repeat one colour, which gives a flat fill. Only RUNNING has a real
            // gradient.
            IgnitionMode.OFF -> listOf(Color(0xFF3D5646), Color(0xFF3D5646))
            IgnitionMode.CRANKING -> listOf(Color(0xFF2A3F63), Color(0xFF2A3F63))
            IgnitionMode.RUNNING -> listOf(Color(0xFF44383A), Color(0xFF2C2426))
        }
        // Alpha applies to the whole layer, so the disabled state dims the border as well as the
        // gradient.
        return Modifier
            .graphicsLayer { alpha = if (disabled) DT.Opacity.ignitionDisabledOpacity.toFloat() else 1f }
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.verticalGradient(colors))
            .border(1.dp, Color(0xFF58715D), RoundedCornerShape(8.dp))
    }

    /** Shifts the ignition switch down by 1dp while [pressed]. */
    fun ignitionPress(pressed: Boolean): Modifier =
        Modifier.graphicsLayer { translationY = if (pressed) 1.dp.toPx() else 0f }

    /**
     * One gate cell.
     *
     * - [progress]: a 0→1 getter read only in the draw phase, so its animation re-runs drawing
     *   without recomposition.
     * - [selected]: selects the cell's shadow set.
     * - [disabled]: applies the disabled group opacity.
     */
    fun gearCell(
        selected: Boolean,
        disabled: Boolean,
        progress: () -> Float,
    ): Modifier {
        val radius = DT.Radii.gateCellRadius.dp
        val border = DT.Sizes.gateCellBorderWidth.dp
        val shadows = GateCellLook.shadows(selected)
        // Group opacity sits outermost, so it fades the shadows and border together with the fill
        // rather than each one separately.
        return Modifier
            // Group opacity over the whole cell, with room for the shadow reach.
            .groupOpacity(
                if (disabled) DT.Opacity.gateCellDisabledOpacity.toFloat() else 1f,
                GateCellLook.shadowReach.dp,
            )
            .cssShadows(shadows, false, radius)
            .clip(RoundedCornerShape(radius))
            .drawWithCache {
                val fillBrush = GateCellLook.fill.toComposeBrush(size)
                val selectedBrush = GateCellLook.selectedFill.toComposeBrush(size)
                onDrawBehind {
                    // Progress is read here, per draw, while the brushes above are rebuilt only
                    // when the size changes.
                    val progress = progress()
                    // Base fill chosen by the look for the current progress.
                    drawRect(
                        if (GateCellLook.baseFill(progress) === GateCellLook.fill) {
                            fillBrush
                        } else {
                            selectedBrush
                        },
                    )
                    // Selected fill overlaid at the look's overlay alpha.
                    val overlayAlpha = GateCellLook.overlayAlpha(progress)
                    // At zero overlay alpha the second rect is skipped entirely.
                    if (overlayAlpha > 0f) {
                        drawRect(selectedBrush, alpha = overlayAlpha)
                    }
                }
            }
            .cssShadows(shadows, true, radius, border)
            .drawWithCache {
                // The inset border: a stroke centred half a border width inside the bounds.
                val borderPx = border.toPx()
                // A stroke is centred on its path. Insetting the rect and radius by half the
                // border keeps the whole stroke inside the bounds. For example, a 1dp border at
                // density 2 gives borderPx 2, topLeft (1, 1), a size 2px smaller each way and a
                // radius 1px smaller.
                val radiusPx = radius.toPx() - borderPx / 2f
                val topLeft = Offset(borderPx / 2f, borderPx / 2f)
                val strokeSize = Size(size.width - borderPx, size.height - borderPx)
                onDrawBehind {
                    drawRoundRect(
                        color = GateCellLook.borderColor(progress()).toComposeColor(),
                        topLeft = topLeft,
                        size = strokeSize,
                        cornerRadius = CornerRadius(radiusPx),
                        style = Stroke(borderPx),
                    )
                }
            }
    }

    /** The manual-gate knob dimming layer, kept separate from [gateKnobFace]. */
    fun gateKnobDim(disabled: Boolean): Modifier =
        Modifier.graphicsLayer { alpha = if (disabled) DT.Opacity.hgateKnobDisabledOpacity.toFloat() else 1f }

    /**
     * The manual-gate knob face: a radial-gradient disc with its border and shadows, scaled by
     * [scale] ahead of the shadows so they scale with it.
     */
    fun gateKnobFace(dragging: Boolean, preview: Boolean, seated: Boolean = false, scale: () -> Float): Modifier {
        // The shadow set depends on the drag, preview and seated states. Seated defaults to false.
        val faceShadows = ManualGateLook.faceShadows(dragging, preview, seated)
        val radius = (ManualGateLook.faceSize / 2.0).dp
        val border = ManualGateLook.faceBorder.dp
        return Modifier
            .graphicsLayer {
                // The scale is read inside the layer block, so changing it updates the layer
                // without recomposing. It also comes ahead of the shadows, so they scale too.
                val scale = scale.invoke()
                scaleX = scale; scaleY = scale
            }
            .cssShadows(faceShadows, false, radius)
            .clip(CircleShape)
            // The gradient anchor and radius are mapped from the nominal face size to the live disc.
            .drawWithCache {
                val anchor = ManualGateLook.faceGradientCenter()
                // The gradient constants are given for the nominal face size. Ratio rescales them
                // to the measured width, so a 40dp nominal face laid out 80px wide at density 1
                // gives ratio 2.
                val ratio = size.width / ManualGateLook.faceSize.dp.toPx()
                val colors: List<Pair<Float, Color>> =
                    ManualGateLook.faceBackground.stops.map { it.location.toFloat() to it.color.toComposeColor() }
                val radialBrush = Brush.radialGradient(
                    *colors.toTypedArray(),
                    center = Offset(anchor.x.dp.toPx() * ratio, anchor.y.dp.toPx() * ratio),
                    radius = ManualGateLook.faceGradientRadius().dp.toPx() * ratio,
                )
                onDrawBehind { drawRect(radialBrush) }
            }
            .cssShadows(faceShadows, true, radius, border)
            .border(border, ManualGateLook.faceBorderColor(preview, seated).toComposeColor(), CircleShape)
    }

    /** Dims the pedal face group when [disabled]. */
    fun pedalFaceGroup(disabled: Boolean): Modifier =
        Modifier.graphicsLayer {
            // Only the alpha changes here. Other layer properties keep their defaults.
            alpha = if (disabled) DT.Opacity.pedalTrackDisabledPedalFaceOpacity.toFloat() else 1f
        }

    /**
     * The pedal-face travel transform: translation, tilt, camera distance and transform origin
     * from [PedalLook], read per frame from [travel].
     */
    fun pedalFaceTransform(travel: () -> Float): Modifier = Modifier.graphicsLayer {
        // Travel is read once per layer update and drives every transform value. Density comes
        // from the layer scope.
        val lift = travel.invoke()
        translationY = PedalLook.translationYPx(lift, density)
        rotationX = PedalLook.rotationX(lift)
        cameraDistance = PedalLook.cameraDistance(density)
        transformOrigin = PedalLook.transformOrigin
    }

    /** The settings button: dimmed when [disabled], with a top line drawn above its padded content. */
    fun settingsButton(disabled: Boolean): Modifier = Modifier
        .graphicsLayer {
            alpha = if (disabled) DT.Opacity.benchSettingsDisabledOpacity.toFloat() else 1f
        }
        .drawBehind {
            // The line height is rounded to whole pixels. The top padding reserves the same width,
            // so the content starts below the line.
            val stroke = settingsLineWidth.roundToPx().toFloat()
            drawRect(color = settingsLine, size = Size(size.width, stroke))
        }
        .padding(
            start = DT.Sizes.benchSettingsPaddingLeft.dp,
            top = settingsLineWidth,
            end = DT.Sizes.benchSettingsPaddingRight.dp,
        )
}
