/*
 * Draws the middle window of the cluster in Compose: a gear readout, a coolant gauge and a row of
 * telltale lamps, stacked evenly inside a rounded, shadowed well. DashMid reads the cockpit theme,
 * gives the gear string and size to GearReadout and gives DashMidState to CoolantBar and, kind by
 * kind, to TelltaleLook. Sizes, inks and type all come from DashMidLook and StatusWellLayout. For
 * accessibility, the well is one traversal group, the gear and a 1-dp announcement box are polite
 * live regions, and the coolant bar reads as one labelled image.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.unit.dp

import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.cockpit.DashMidState
import io.elvero.enginesimulator.cockpit.TelltaleKind
import io.elvero.enginesimulator.design.toComposeColor

/**
 * The middle dash window: the gear readout, the coolant bar and a row of
 * telltales, stacked with [Arrangement.SpaceEvenly] inside a rounded,
 * shadowed well. [announcement] is exposed through a polite live region.
 */
@Composable
public fun DashMid(
    gearReadout: String,
    state: DashMidState,
    gearSize: Double,
    announcement: String,
    modifier: Modifier = Modifier,
) {
    // Of the theme only tachLabel and tachNeedle are used, as the coolant bar's end-letter ink and
    // needle ink.
    val theme = LocalCockpitTheme.current
    val shape = RoundedCornerShape(8.dp)
    val wellLabel = stringResource(R.string.cluster_a11y_well)
    // Modifier order matters: the first cssShadows call comes before clip, so what it draws is not
    // cut to the rounded shape, while the second comes after clip and background, so it is clipped
    // and drawn over the fill before the border.
    Box(
        modifier = modifier
            .cssShadows(DashMidLook.windowShadows, false, 8.dp)
            .clip(shape)
            .background(DashMidLook.windowFill.toComposeColor())
            .cssShadows(DashMidLook.windowShadows, true, 8.dp, DashMidLook.BORDER.dp)
            .border(DashMidLook.BORDER.dp, DashMidLook.windowBorder.toComposeColor(), shape)
            .semantics {
                // As a traversal group, the well's children are visited together by screen readers
                // before focus leaves the well.
                isTraversalGroup = true
                contentDescription = wellLabel
            }
            .testTag("dashMid"),
        contentAlignment = Alignment.TopStart,
    ) {
        // SpaceEvenly splits the spare height into equal gaps above, between and below the gear,
        // the coolant bar and the telltale row.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 3.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GearReadout(gearReadout, gearSize)
            CoolantBar(state, theme.tachLabel, theme.tachNeedle)
            Row(
                modifier = Modifier.height(12.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One Telltale per TelltaleKind entry, in declaration order, each with its lit and
                // blinking flags worked out from the same state.
                TelltaleKind.entries.forEach { kind ->
                    Telltale(
                        kind,
                        TelltaleLook.on(kind, state),
                        TelltaleLook.blinks(kind, state),
                    )
                }
            }
        }
        // The 1-dp live region the announcement changes.
        Box(
            modifier = Modifier
                .size(1.dp)
                .semantics {
                    // A polite live region speaks a changed announcement after current speech
                    // instead of interrupting it.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = announcement
                }
                .testTag("dashAnnouncement"),
        )
    }
}

/**
 * The optional gear prefix and the gear number on one baseline, announced
 * as a single polite label.
 */
@Composable
private fun GearReadout(readout: String, size: Double) {
    // The readout is split into an optional prefix and the gear number, drawn as two texts.
    val glyphs = DashMidLook.gear(readout)
    // The label joins the localized gear word, a space and the raw readout; clearAndSetSemantics
    // then replaces the two texts' own semantics, so the whole readout is spoken as one label and
    // again when it changes.
    val label = stringResource(R.string.cluster_a11y_gear) + " " + readout
    val gearType = DashMidLook.gearType(size)
    Row(
        modifier = Modifier
            .clearAndSetSemantics {
                contentDescription = label
                liveRegion = LiveRegionMode.Polite
            }
            .testTag("gearReadout"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The prefix is drawn only when present; both texts use alignByBaseline, so a prefix in
        // smaller type sits on the number's baseline even though the row aligns to Top.
        glyphs.prefix?.let { prefix ->
            val prefixType = DashMidLook.prefixType(size)
            BasicText(
                text = prefix,
                modifier = Modifier
                    .alignByBaseline()
                    .padding(end = DashMidLook.PREFIX_GAP.dp)
                    .cssLineBox(checkNotNull(prefixType.lineHeight)),
                style = StatusWellLayout.textStyle(prefixType, DashMidLook.prefixInk.toComposeColor()),
                softWrap = false,
                maxLines = 1,
            )
        }
        BasicText(
            text = glyphs.number,
            modifier = Modifier
                .alignByBaseline()
                .cssLineBox(checkNotNull(gearType.lineHeight)),
            style = StatusWellLayout.textStyle(gearType, DashMidLook.gearInk.toComposeColor()),
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * The C |needle| H coolant bar, exposed to accessibility as an image
 * labelled with the coolant level.
 */
@Composable
private fun CoolantBar(
    state: DashMidState,
    endInk: Color,
    needleInk: Color,
) {
    // The spoken label follows coolantLevel, while the drawn needle follows coolantNeedle, so the
    // two are looked up separately.
    val label = stringResource(DashMidLook.coolantRes(state.coolantLevel))
    val endStyle = StatusWellLayout.textStyle(DashMidLook.tempEndType, endInk)
    // needleFraction turns the needle value into a share of the track width; if it returns 0.5 on
    // a 40 px canvas, the needle centre lands at 20 px.
    val needleX = DashMidLook.needleFraction(state.coolantNeedle).toFloat()
    Row(
        modifier = Modifier
            .height(DashMidLook.TEMP_HEIGHT.dp)
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Image
            }
            .testTag("dashCoolant"),
        horizontalArrangement = Arrangement.spacedBy(DashMidLook.TEMP_GAP.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            text = "C",
            modifier = Modifier.cssLineBox(checkNotNull(DashMidLook.tempEndType.lineHeight)),
            style = endStyle,
            softWrap = false,
            maxLines = 1,
        )
        // The canvas is TRACK_WIDTH wide and as tall as the row, so centerY below is the row's
        // vertical middle.
        Canvas(modifier = Modifier.size(DashMidLook.TRACK_WIDTH.dp, DashMidLook.TEMP_HEIGHT.dp)) {
            // The track, the ticks, then the needle on top.
            val centerY = size.height / 2f
            // The track spans the full canvas width and is centred vertically by starting half its
            // height above centerY.
            val trackSize = Size(size.width, DashMidLook.TRACK_HEIGHT.dp.toPx())
            drawRoundRect(
                color = DashMidLook.trackFill.toComposeColor(),
                topLeft = Offset(0f, centerY - trackSize.height / 2f),
                size = trackSize,
                cornerRadius = CornerRadius(DashMidLook.TRACK_RADIUS.dp.toPx()),
            )
            val tickSize = Size(DashMidLook.TICK_WIDTH.dp.toPx(), DashMidLook.TICK_HEIGHT.dp.toPx())
            // Each tick is centred on its fraction of the width by subtracting half the tick
            // width; with a 40 px canvas, a 4 px tick and fraction 0.25, its left edge is at 10 −
            // 2 = 8 px.
            DashMidLook.TICK_POSITIONS.forEach { fraction ->
                drawRoundRect(
                    color = DashMidLook.tickFill.toComposeColor(),
                    topLeft = Offset(
                        size.width * fraction.toFloat() - tickSize.width / 2f,
                        centerY - tickSize.height / 2f,
                    ),
                    size = tickSize,
                    cornerRadius = CornerRadius(DashMidLook.TICK_RADIUS.dp.toPx()),
                )
            }
            // The needle is drawn last so it covers the track and ticks, centred on needleX the
            // same way the ticks are.
            val needleSize = Size(DashMidLook.NEEDLE_WIDTH.dp.toPx(), DashMidLook.NEEDLE_HEIGHT.dp.toPx())
            drawRoundRect(
                color = needleInk,
                topLeft = Offset(
                    size.width * needleX - needleSize.width / 2f,
                    centerY - needleSize.height / 2f,
                ),
                size = needleSize,
                cornerRadius = CornerRadius(DashMidLook.NEEDLE_RADIUS.dp.toPx()),
            )
        }
        BasicText(
            text = "H",
            modifier = Modifier.cssLineBox(checkNotNull(DashMidLook.tempEndType.lineHeight)),
            style = endStyle,
            softWrap = false,
            maxLines = 1,
        )
    }
}
