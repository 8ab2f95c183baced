/*
 * Draws a fixed-height console button that shows a glyph with a label, a glyph alone, or a short
 * compact string, depending on the width it is given. One remembered interaction source feeds both
 * the clickable modifier and the pressed state. That pressed state drives the face colour, the
 * shadow set and a small downward offset. Font scale is pinned to 1, so the measured label width
 * matches what is drawn. Semantics are replaced on the outer box, which exposes the accessibility
 * label, role, test tag and click action while the inner texts stay hidden.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.design.DTDash
import io.elvero.enginesimulator.design.toComposeColor

@Composable
internal fun ConsoleToolButton(
    label: String,
    glyph: ConsoleToolGlyph,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    compactText: String? = null,
    accessibilityLabel: String = label,
) {
    val density = LocalDensity.current
    val theme = LocalCockpitTheme.current
    // The glyphs and both texts use this fixed colour whatever the theme provides.
    val contentColor = Color(0xFFE4E8E3)
    val console = DTDash.Console
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // A press only counts visually while enabled, so a disabled button never sinks or swaps
    // shadows.
    val visuallyPressed = pressed && enabled
    val shape = RoundedCornerShape(console.RADIUS.dp)
    // The same shadow list is passed to both the outer and the inset shadow drawing on the face
    // below.
    val shadows = if (visuallyPressed) console.pressedShadows else console.faceShadows

    // Text inside the button ignores the system font scale.
    CompositionLocalProvider(
        LocalDensity provides Density(density = density.density, fontScale = 1f),
    ) {
        BoxWithConstraints(modifier.height(console.HEIGHT.dp)) {
            val textStyle = TextStyle(
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Default,
                letterSpacing = 0.sp,
            )
            // The measurer reads the pinned density, so the width comes back in pixels at font
            // scale 1, and dividing by density turns it into dp for comparison with maxWidth. For
            // example, 132 px at density 3 gives 44 dp.
            val textWidth = rememberTextMeasurer().measure(
                text = label,
                style = textStyle,
            ).size.width / density.density
            // The label is shown only when it fits next to the glyph and the padding.
            val showLabel = ConsoleLabelRule.allowsToolLabel(maxWidth.value.toDouble()) &&
                textWidth + 33f <= maxWidth.value
            // The outer box takes the full constraints and owns the semantics and click handling,
            // while the face row is centred inside it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pressFeedback(visuallyPressed)
                    .graphicsLayer { alpha = if (enabled) 1f else console.DISABLED_OPACITY.toFloat() }
                    .clearAndSetSemantics {
                        contentDescription = accessibilityLabel
                        role = Role.Button
                        this[SemanticsProperties.TestTag] = tag
                        if (!enabled) disabled()
                        // When disabled, the accessibility click reports that it was not handled
                        // and skips onClick.
                        onClick {
                            if (!enabled) false else {
                                onClick()
                                true
                            }
                        }
                    }
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        onClick = onClick,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Order matters here. Outer shadows are drawn before the clip so they fall outside
                // the rounded shape. The fill and gradient are clipped to the shape. Inset shadows
                // and the border sit on top, and the padding comes last so it only insets the
                // content.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(console.FACE_HEIGHT.dp)
                        .offset(y = if (visuallyPressed) console.PRESSED_OFFSET_Y.dp else 0.dp)
                        .cssShadows(shadows, inset = false, radius = console.RADIUS.dp)
                        .clip(shape)
                        .background((if (visuallyPressed) console.pressedFace else console.face).toComposeColor())
                        .background(
                            Brush.verticalGradient(
                                console.faceGradient.map { it.toComposeColor() },
                            ),
                        )
                        .cssShadows(
                            shadows,
                            inset = true,
                            radius = console.RADIUS.dp,
                            border = 1.dp,
                        )
                        .border(1.dp, theme.controlsLine, shape)
                        .padding(horizontal = console.PADDING_X.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The glyph is dropped only when the label does not fit and compact text
                    // exists. Otherwise it shows, either beside the label or alone when there is
                    // no compact text.
                    if (showLabel || compactText == null) {
                        // BUSY shows an indeterminate spinner of the same 14 dp size instead of
                        // drawing on the canvas.
                        if (glyph == ConsoleToolGlyph.BUSY) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                color = contentColor,
                                strokeWidth = 1.5.dp,
                            )
                        } else
                        Canvas(Modifier.size(14.dp)) {
                            // BUSY never reaches this branch, so the else case covers every other
                            // glyph value.
                            when (glyph) {
                                ConsoleToolGlyph.SETUP -> {
                                    // The path traces a tall outline whose bottom edge has a V
                                    // notch rising to 68 percent of the height, drawn as a 1.5 dp
                                    // stroke.
                                    val path = Path().apply {
                                        moveTo(size.width * .25f, size.height * .125f)
                                        lineTo(size.width * .75f, size.height * .125f)
                                        lineTo(size.width * .75f, size.height * .875f)
                                        lineTo(size.width * .5f, size.height * .68f)
                                        lineTo(size.width * .25f, size.height * .875f)
                                        close()
                                    }
                                    drawPath(path, contentColor, style = Stroke(width = 1.5.dp.toPx()))
                                }
                                // The filled square covers the middle 60 percent of the canvas, so
                                // each side is 8.4 dp within 14 dp.
                                ConsoleToolGlyph.STOP -> drawRect(
                                    color = contentColor,
                                    topLeft = Offset(size.width * .2f, size.height * .2f),
                                    size = Size(size.width * .6f, size.height * .6f),
                                )
                                else -> drawCircle(
                                    color = Color(0xFFFF916F).copy(alpha = .85f),
                                    radius = size.minDimension * .42f,
                                )
                            }
                        }
                    }
                    // The gap is added only before the full label, so compact text sits centred on
                    // its own.
                    if (showLabel) {
                        Spacer(Modifier.width(console.GAP.dp))
                        Text(
                            label,
                            color = contentColor,
                            style = textStyle,
                            softWrap = false,
                            maxLines = 1,
                            modifier = Modifier.clearAndSetSemantics { },
                        )
                    } else if (compactText != null) {
                        // Compact text uses a smaller monospace font and never wraps, for narrow
                        // buttons.
                        Text(
                            compactText,
                            color = contentColor,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 0.sp,
                            softWrap = false,
                            maxLines = 1,
                            modifier = Modifier.clearAndSetSemantics { },
                        )
                    }
                }
            }
        }
    }
}
