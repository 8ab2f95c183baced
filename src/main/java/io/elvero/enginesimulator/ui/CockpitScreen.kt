package io.elvero.enginesimulator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.toComposeColor

@Composable
fun CockpitScreen(
    model: AndroidAppModel,
    attentionMode: Boolean,
    breathingAlpha: Float,
    onOpenAudioSettings: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = DT.Motion.ShellStackGap),
        verticalArrangement = Arrangement.spacedBy(DT.Motion.ShellHeaderGap),
    ) {
        PreRunStatusPanel(model)
        CockpitRpmStage(model, attentionMode, breathingAlpha)
        // Attention mode drops the console and keeps only the status panel and the RPM stage.
        if (!attentionMode) {
            CockpitConsole(model, onOpenAudioSettings)
        }
    }
}

/**
 * The no-op default lets the tools read this without a provider. Because it is static, a new value
 * recomposes the whole provided subtree.
 */
private val LocalConsoleToolsBounds = staticCompositionLocalOf<((Rect) -> Unit)> { {} }

/**
 * checkNotNull throws IllegalStateException when this file's top-level values are first
 * initialized if the token has no line height, so that token must always define one.
 */
private val audioStatusStyle: TextStyle = TextStyle(
        color = DT.Colors.benchAudioStatusColor.toComposeColor(), fontSize = DT.Typography.benchAudioStatusText.size.sp,
        lineHeight = checkNotNull(DT.Typography.benchAudioStatusText.lineHeight).sp,
        letterSpacing = DT.Typography.benchAudioStatusText.tracking.sp,
    )

// Text composable built on BasicText.
@Composable
private fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Palette.cockpitText,
    fontSize: androidx.compose.ui.unit.TextUnit = 14.sp,
    fontWeight: FontWeight? = null,
    fontFamily: androidx.compose.ui.text.font.FontFamily? = null,
    lineHeight: androidx.compose.ui.unit.TextUnit = androidx.compose.ui.unit.TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: androidx.compose.ui.text.style.TextOverflow = androidx.compose.ui.text.style.TextOverflow.Clip,
    softWrap: Boolean = true,
) {
    // Content direction lets right-to-left strings lay out from their own first strong character.
    val style = TextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        lineHeight = lineHeight,
        textDirection = TextDirection.Content,
    )
    BasicText(
        text = text, modifier = modifier, style = style,
        overflow = overflow, softWrap = softWrap, maxLines = maxLines,
    )
}

/**
 * Any one condition is enough to disable the tools. They stay enabled only when the engine is
 * ready and no configuration, ad or reward overlay is showing.
 */
private val AndroidAppModel.recordingToolsDisabled: Boolean get() = !engineReady || configurationOpen || adPending || rewardDialogVisible
