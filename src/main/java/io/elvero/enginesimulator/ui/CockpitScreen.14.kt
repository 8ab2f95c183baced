/*
 * Draws the cockpit's gear section: a header row with a fixed label and a cue text, then either
 * the manual gate or a grid of gear cells. The cue text comes from the visible gear notice when
 * there is one, otherwise from the snapshot's transmission kind and label gear. The snapshot's
 * transmission kind and whether a notice exists pick the cue's typography and colour from
 * GearHeadLook, and the notice's reason sets how accessibility services announce the cue. The
 * registry and metrics are passed through to ManualGate and GearCell, which lay out the touchable
 * gate or cells.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.CockpitSnapshot
import io.elvero.enginesimulator.cockpit.GearNotice
import io.elvero.enginesimulator.cockpit.shownWith
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.input.TouchRegionRegistry

@Composable
internal fun GearGate(
    model: AndroidAppModel,
    snapshot: CockpitSnapshot,
    presentation: CockpitPresentation,
    registry: TouchRegionRegistry,
    metrics: CockpitMetrics,
    modifier: Modifier,
) {
    // A visible gear notice replaces the gear cue text; without one the cue names the gear.
    val notice = model.cockpit.visibleGearNotice?.shownWith(model.gateNoticeText)
    // A null reason covers both no notice and a notice without a reason, so both fall back to the
    // normal cue text.
    val noticeText = when (notice?.reason) {
        null -> when {
            // Transmission kind 0 is the manual gate.
            snapshot.transmissionKind == 0 -> stringResource(R.string.gear_cue_manual)
            // With labelGear 3 and a positive drive number, for example 2, the cue shows the
            // presentation's drivetrain label instead of the gear name; labelGear 3 with drive
            // number 0 goes to gearName(3).
            snapshot.labelGear == 3 && snapshot.labelDriveNumber > 0 ->
                presentation.drivetrainLabel
            else -> gearName(snapshot.labelGear)
        }
        // The clutch message embeds the target gear as formatted by
        // CockpitPresentation.clutchNoticeGear.
        GearNotice.Reason.CLUTCH ->
            stringResource(R.string.gear_notice_clutch, CockpitPresentation.clutchNoticeGear(notice.targetGear))
        // Unsupported has a fixed message; any other reason is mapped to a string resource by
        // gateNoticeText, and checkNotNull throws IllegalStateException if that reason has no
        // resource.
        GearNotice.Reason.UNSUPPORTED ->
            stringResource(R.string.gear_notice_unsupported)
        else -> stringResource(checkNotNull(model.gateNoticeText.res(notice.reason)))
    }
    Column(modifier = modifier) {
        // These two flags feed GearHeadLook.cue and cueColor, so a notice restyles the cue even
        // when its text came from the fallback branch.
        val automatic = snapshot.transmissionKind != 0
        val hasNotice = notice != null
        Row(
            horizontalArrangement = Arrangement.spacedBy(GearHeadLook.gap.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
                .padding(bottom = GearHeadLook.marginBottom.dp)
                .heightIn(min = GearHeadLook.minHeight.dp),
        ) {
            val headText = stringResource(R.string.gear_head)
            // The head label stays on one unwrapped line; cssLineBox needs an explicit line
            // height, and checkNotNull throws if the label style has none.
            BasicText(
                text = headText,
                style = StatusWellLayout.textStyle(
                    GearHeadLook.label, GearHeadLook.labelColor.toComposeColor()),
                maxLines = 1,
                softWrap = false,
                modifier = Modifier.cssLineBox(checkNotNull(GearHeadLook.label.lineHeight)),
            )
            val typography = GearHeadLook.cue(automatic, hasNotice)
            // The cue takes all width the label leaves via weight(1f), is right-aligned and
            // ellipsizes instead of wrapping.
            BasicText(
                text = noticeText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                style = StatusWellLayout.textStyle(
                    typography,
                    GearHeadLook.cueColor(automatic, hasNotice).toComposeColor(),
                ).copy(textAlign = TextAlign.End),
                modifier = Modifier.weight(1f)
                    .cssLineBox(checkNotNull(typography.lineHeight))
                    .semantics {
                        // A clutch notice interrupts the screen reader assertively, an unsupported
                        // notice is queued politely, and every other cue sets no live region.
                        when (notice?.reason) {
                            GearNotice.Reason.CLUTCH -> liveRegion = LiveRegionMode.Assertive
                            GearNotice.Reason.UNSUPPORTED -> liveRegion = LiveRegionMode.Polite
                            else -> {}
                        }
                    }
                    .testTag("gearCue"),
            )
        }
        // The transmission name is resolved once and used in whichever group label, gate or grid,
        // is built below.
        val kindName = stringResource(presentation.transmissionNameRes)
        if (snapshot.transmissionKind == 0) {
            ManualGate(model, registry, metrics, stringResource(R.string.gate_a11y_group, kindName))
        } else {
            // Gear cells laid out as rows of a selectable group.
            val groupLabel = stringResource(R.string.gear_group_named, kindName)
            // The grid height is fixed to metrics.pedalH, and rows share it after the 6 dp gaps.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth().height(metrics.pedalH.dp)
                    .selectableGroup()
                    .semantics { contentDescription = groupLabel }
                    .testTag("gearGrid"),
            ) {
                presentation.gearRows.forEachIndexed { rowIndex, row ->
                    Row(
                        // For transmission kind 2 the first row has a fixed height.
                        modifier = (
                            if (snapshot.transmissionKind == 2 && rowIndex == 0) {
                                Modifier.height(44.dp)
                            } else {
                                // Weighted rows split whatever height the fixed first row and gaps
                                // leave equally.
                                Modifier.weight(1f)
                            }
                            ).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Row 1, column 2 gets id 212; ids stay distinct only while every row has
                        // at most ten cells.
                        row.forEachIndexed { columnIndex, cell ->
                            // Cell ids are 200 + row * 10 + column.
                            GearCell(
                                model,
                                cell,
                                registry,
                                200 + rowIndex * 10 + columnIndex,
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
    }
}
