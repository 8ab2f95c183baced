/*
 * Paints a full-screen cover in the paper colour while the stage boots, and removes it through
 * AnimatedVisibility once booted turns true. Inside the cover, a LaunchedEffect waits appear()
 * milliseconds and then flips local state that reveals a centred column with an optional progress
 * ring and a localised preparing message. The reduced-motion flag from LocalReducedMotion chooses
 * the exit transition and is also passed to StageBoot.showsIndicator. Test tags on the cover and
 * the ring let UI tests find each one.
 */
package io.elvero.enginesimulator.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.StageBoot
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor
import kotlinx.coroutines.delay

/**
 * Applied to the cover's Box so tests can find the cover while it is shown and check that it is
 * gone after the exit.
 */
internal const val STAGE_BOOT_COVER_TAG: String = "stageBootCover"
/**
 * Placed on the wrapper around the progress ring, so tests can check whether StageBoot chose to
 * show it.
 */
internal const val STAGE_BOOT_INDICATOR_TAG: String = "stageBootIndicator"
/**
 * Resolved once from the design token when the file is initialised, and shared by the ring colour
 * and the message text.
 */
private val StageBootInk: Color = DT.Colors.stageFullTitleColor.toComposeColor()

/**
 * The boot-time stage cover. Renders [paper] over everything until [booted],
 * then fades out over 200 ms. After [appear] ms a status line is revealed,
 * which fades with the cover.
 */
@Composable
fun StageBootCover(
    booted: Boolean,
    appear: () -> Long,
    framingTop: Double,
    framingBottom: Double,
    paper: Color,
    modifier: Modifier = Modifier,
) {
    // Read at each composition, and used both to pick the exit transition and to decide whether
    // the indicator appears.
    val reducedMotion = LocalReducedMotion.current
    // Under reduced motion the cover leaves without a fade.
    AnimatedVisibility(
        visible = !booted,
        modifier = modifier,
        enter = EnterTransition.None,
        exit = if (reducedMotion) ExitTransition.None
            else fadeOut(tween(200, easing = EaseOut)),
    ) {
        // Held inside the AnimatedVisibility content, so it starts false again whenever the cover
        // is composed afresh.
        var showStatus by remember { mutableStateOf(false) }
        // The status reveals only if still booting after `appear` ms; the
        // cover's removal cancels the pending delay with the composition.
        LaunchedEffect(Unit) {
            // appear() is called once, because the Unit key never restarts the effect. A zero or
            // negative value makes delay return at once, so the status shows on the first frame.
            delay(appear())
            showStatus = true
        }
        // The background is applied before both paddings, so paper fills the whole screen
        // including the framing insets. For example, a framingTop of 48.0 becomes a 48.dp top
        // inset. Merged semantics turn the cover into one polite live region, so the message is
        // announced when it appears.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(paper)
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
                .testTag(STAGE_BOOT_COVER_TAG)
                .padding(top = framingTop.dp, bottom = framingBottom.dp)
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Until the delay ends, the cover is plain paper with no children.
            if (showStatus) {
                // Inside this branch showStatus is always true, so showsIndicator always receives
                // true as its first argument.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A small ink ring, hidden from accessibility services,
                    // shown only while StageBoot asks for an indicator.
                    if (StageBoot.showsIndicator(showStatus, reducedMotion)) {
                        Box(
                            modifier = Modifier
                                .testTag(STAGE_BOOT_INDICATOR_TAG)
                                .clearAndSetSemantics {},
                        ) {
                            // Fixed at 24.dp with a 2.5.dp stroke, and its track is drawn in the
                            // benchHair colour.
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = StageBootInk,
                                trackColor = DT.Colors.benchHair.toComposeColor(),
                                strokeWidth = 2.5.dp,
                            )
                        }
                    }
                    // Phrase word-break keeps phrases together when the message wraps, and
                    // maxLines caps it at two centred lines in the stage title type.
                    BasicText(
                        text = stringResource(R.string.stage_boot_preparing),
                        style = cssTextStyle(DT.Typography.stageFullTitleText, StageBootInk)
                            .copy(
                                textAlign = TextAlign.Center,
                                lineBreak = LineBreak(
                                    strategy = LineBreak.Strategy.Simple,
                                    strictness = LineBreak.Strictness.Default,
                                    wordBreak = LineBreak.WordBreak.Phrase,
                                ),
                            ),
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
