/*
 * Renders the engine tuning section: a header that pairs the title with the engine name, help
 * text, one radio group per row in EngineTuningSectionModel, and an optional reset button. Taps
 * are wrapped by app.tapped and then call AndroidAppModel's changeEngineTuning or
 * resetEngineTuning. The header uses a custom Layout. tuningHeaderStacks decides from single-line
 * widths whether the title and name fit on one line, and tuningHeaderPlacement turns the measured
 * sizes into offsets. While the name lays out, the code records whether a word was split and
 * passes that to an optional layout probe.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.app.AndroidAppModel

/**
 * Stacks the header, help text, each tuning row and the reset button 8 dp apart, in that order;
 * the reset button is composed only when model.showsReset is true.
 */
@Composable
internal fun EngineTuningSection(
    app: AndroidAppModel,
    model: EngineTuningSectionModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        EngineTuningHeader(stringResource(EngineTuningSectionModel.TITLE), stringResource(model.engineNameRes))
        HelpText(stringResource(EngineTuningSectionModel.HELP))

        model.rows.forEach { row -> EngineTuningRow(app = app, row = row) }

        if (model.showsReset) {
            // Keyed on app, the handler stays the same lambda instance across recompositions until
            // app changes, so app.tapped receives a stable callback.
            val onReset = remember(app) { { app.resetEngineTuning() } }
            OutlinedButton(
                onClick = app.tapped(onReset),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .heightIn(min = 48.dp)
                    .testTag("tuningReset"),
                content = { Text(stringResource(EngineTuningSectionModel.RESET)) },
            )
        }
    }
}

// Title and engine name share one row when both fit side by side; otherwise the name stacks below the title.
@Composable
fun EngineTuningHeader(
    title: String,
    engineName: String,
) {
    // Optional layout probe: receives the engine name's bounds and whether its last layout broke inside a word.
    val probe = LocalSheetLayoutProbe.current
    // Set by the name's onTextLayout and read later inside the probe's positioning callback, so
    // the probe sees the most recent layout's value; it is false until the first layout.
    var nameBreaksInsideWord by remember { mutableStateOf(false) }
    Layout(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp)
            .semantics(mergeDescendants = true) { heading() }
            .testTag("engineTuningSection"),
        content = {
            val titleStyle = MaterialTheme.typography.titleSmall
            val titleColor = MaterialTheme.colorScheme.primary
            Text(title, color = titleColor, style = titleStyle)
            val nameModifier = probe?.let {
                // Global positioning fires after measurement, by which point onTextLayout has
                // already updated nameBreaksInsideWord for this pass.
                Modifier.onGloballyPositioned { coordinates ->
                    it.report("engineTuningName", coordinates.layoutBounds(), nameBreaksInsideWord)
                }
            } ?: Modifier
            val onNameLayout = remember(engineName) {
                { result: TextLayoutResult ->
                    nameBreaksInsideWord =
                        breaksInsideWord(engineName, List(result.lineCount) { result.getLineEnd(it) })
                }
            }
            Text(
                text = engineName,
                modifier = nameModifier,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                onTextLayout = onNameLayout,
            )
        },
    ) { measurables, constraints ->
        val title = measurables[0]
        // The indices follow the order in which content emits its children, title first and name
        // second; reordering the two Text calls would swap them here.
        val name = measurables[1]
        val gap = 8.dp.roundToPx()
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // The decision uses max intrinsic widths, which are unwrapped single-line widths. For
        // example, title 120, name 90 and gap 8 need 218 px, which exceeds a maxWidth of 200, so
        // the name stacks.
        val stacked = tuningHeaderStacks(
            titleWidth = title.maxIntrinsicWidth(Int.MAX_VALUE),
            nameWidth = name.maxIntrinsicWidth(Int.MAX_VALUE),
            gap = gap,
            maxWidth = constraints.maxWidth,
        )
        // The title gets the full loose width, so it is never squeezed for the name and may itself
        // wrap.
        val titlePlaceable = title.measure(loose)
        // Side by side, the name gets whatever width the title and gap leave.
        val namePlaceable = name.measure(
            if (stacked) {
                loose
            } else {
                // With maxWidth 300, title 120 and gap 8, the name gets up to 172.
                // coerceAtLeast(0) avoids a negative maxWidth, which Constraints does not accept.
                loose.copy(maxWidth = (constraints.maxWidth - titlePlaceable.width - gap).coerceAtLeast(0))
            },
        )
        // stacked is passed explicitly so placement follows the intrinsic-width decision, not a
        // recheck against measured widths that wrapping may have made narrower.
        val placement = tuningHeaderPlacement(
            titleWidth = titlePlaceable.width,
            titleHeight = titlePlaceable.height,
            nameWidth = namePlaceable.width,
            nameHeight = namePlaceable.height,
            gap = gap,
            spacing = 2.dp.roundToPx(),
            maxWidth = constraints.maxWidth,
            stacked = stacked,
        )
        // The header always claims the full incoming maxWidth, while its height comes from the
        // placement.
        layout(constraints.maxWidth, placement.height) {
            titlePlaceable.placeRelative(0, placement.titleY)
            namePlaceable.placeRelative(placement.nameX, placement.nameY)
        }
    }
}

/**
 * Pure geometry with no composition involved. It returns the mode, the name's x offset, both y
 * offsets and the total height; stacked defaults to the same width test used by the Layout.
 */
internal fun tuningHeaderPlacement(
    titleWidth: Int,
    titleHeight: Int,
    nameWidth: Int,
    nameHeight: Int,
    gap: Int,
    spacing: Int,
    maxWidth: Int,
    stacked: Boolean = tuningHeaderStacks(titleWidth, nameWidth, gap, maxWidth),
): TuningHeaderPlacement {
    if (stacked) {
        // With title height 20 and spacing 2, the name starts at y 22; with a name height of 16
        // the total is 38. Both texts start at x 0.
        val nameY = titleHeight + spacing
        return TuningHeaderPlacement(true, 0, nameY, 0, nameY + nameHeight)
    }
    // Side by side, both texts are centred vertically in the taller one's height.
    val height = maxOf(titleHeight, nameHeight)
    // With title height 20 and name height 16, the height is 20, the name sits at y 2 and the
    // title at y 0. Integer division drops the odd pixel of an uneven difference.
    return TuningHeaderPlacement(false, titleWidth + gap, (height - nameHeight) / 2, (height - titleHeight) / 2, height)
}

// True when a line ends between two letters or digits, i.e. a word was split across lines.
fun breaksInsideWord(text: String, lineEnds: List<Int>): Boolean =
    lineEnds.any { end ->
        end in 1 until text.length && text[end - 1].isLetterOrDigit() && text[end].isLetterOrDigit()
    }

/**
 * The comparison is strict, so an exact fit stays on one line: 100 + 8 + 92 against a maxWidth of
 * 200 is side by side.
 */
fun tuningHeaderStacks(titleWidth: Int, nameWidth: Int, gap: Int, maxWidth: Int): Boolean =
    titleWidth + gap + nameWidth > maxWidth

// A titled group of radio choices, one per tuning; an optional hint sits beneath.
@Composable
private fun EngineTuningRow(
    app: AndroidAppModel,
    row: EngineTuningRowModel,
) {
    // The testTag on the column lets each row and its options, tagged testTag-index, be found
    // individually.
    Column(
        modifier = Modifier.fillMaxWidth().testTag(row.testTag),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(row.labelRes),
            modifier = Modifier.padding(top = 4.dp).semantics { heading() },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
        // The whole row is the selection target, at least 48 dp tall.
        OptionGroup {
            // An option shows as selected only when its index equals selectedIndex; an index
            // outside the labels leaves none selected.
            row.optionLabels.forEachIndexed { mode, label ->
                val on = mode == row.selectedIndex
                // The index into optionLabels also indexes row.changes, so changes needs an entry for
                // every label. Keying the remember on mode keeps each option's handler separate.
                val onSelect = remember(app, row, mode) { { app.changeEngineTuning(row.changes[mode]) } }
                // The ListItem itself carries the selectable modifier. The RadioButton gets
                // onClick = null, so it only draws state and never competes for the tap.
                ListItem(
                    headlineContent = { Text(stringResource(label)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(selected = on, role = Role.RadioButton, onClick = app.tapped(onSelect))
                        .testTag("${row.testTag}-$mode"),
                    trailingContent = { RadioButton(selected = on, onClick = null) },
                    colors =
                        if (on) {
                            // The selected option uses the secondary container colours so it
                            // stands out from the rest of the group.
                            ListItemDefaults.colors(
                                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                                headlineColor = MaterialTheme.colorScheme.onSecondaryContainer,
                            )
                        } else {
                            // Unselected options have a transparent container, letting whatever
                            // the group draws behind them show through.
                            ListItemDefaults.colors(containerColor = Color.Transparent)
                        },
                )
            }
        }
        // The hint is composed only when hintRes is non-null, and it is tagged with hintTag rather
        // than the row's tag.
        row.hintRes?.let { hint ->
            HelpText(stringResource(hint), modifier = Modifier.testTag(row.hintTag))
        }
    }
}
