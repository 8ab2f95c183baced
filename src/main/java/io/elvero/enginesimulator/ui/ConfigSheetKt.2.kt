/*
 * Builds pieces of a configuration sheet: a section heading row with an optional note on the
 * right, and two option cards that both hand off to OptionRow. The two cards differ only in the
 * supporting content they pass. OptionCard shows a plain summary line and passes through its
 * selection, icon and tag settings. EngineOptionCard shows an engine chip row, fixes those
 * settings itself, and builds its tag from the engine key.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun SectionHeading(title: String, note: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, end = 0.dp, top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.semantics { heading() }
        )
        if (note != null) {
            // The weighted spacer fills the leftover width, pushing the note to the row's end;
            // with no note, the title stands alone at the start.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = note,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
internal fun OptionCard(
    title: String,
    summary: String,
    code: String?,
    badge: String?,
    selected: Boolean,
    showSelection: Boolean = true,
    trailingIcon: Int? = null,
    tag: String? = null,
    action: () -> Unit
) {
    OptionRow(
        title = title,
        supporting = {
            Text(summary)
        },
        code = code,
        badge = badge,
        selected = selected,
        showSelection = showSelection,
        trailingIcon = trailingIcon,
        tag = tag,
        action = action
    )
}

@Composable
fun EngineOptionCard(
    engineKey: String,
    title: String,
    chips: EngineChipTexts,
    code: String?,
    badge: String?,
    selected: Boolean,
    action: () -> Unit
) {
    // The selection mark is always shown and there is no trailing icon; the tag becomes, for key
    // "v8", "engineRow-v8".
    OptionRow(
        title = title,
        supporting = {
            EngineChipsRow(
                engineKey = engineKey,
                texts = chips,
                modifier = Modifier.padding(top = 2.dp)
            )
        },
        code = code,
        badge = badge,
        selected = selected,
        showSelection = true,
        trailingIcon = null,
        tag = "engineRow-$engineKey",
        action = action
    )
}
