package io.elvero.enginesimulator.ui

import android.content.Context
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import io.elvero.enginesimulator.app.AndroidAppModel

/**
 * Returns accessibility focus when the settings sheet or an overlay changes state.
 *
 * Whenever the sheet visibility, the reward dialog or the settings gate changes,
 * [OverlayFocusReturn.update] decides whether focus should move and to which target.
 * If it should, and touch exploration (TalkBack) is enabled, the node carrying the
 * target's test tag receives accessibility focus after the next frame. A view that is
 * not a [RootForTest] or a missing tag moves nothing.
 */
@Composable
fun SettingsAccessibilityFocusReturn(app: AndroidAppModel, sheetShown: Boolean = app.configurationOpen) {
    val view = LocalView.current
    val manager = remember(view) {
        view.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    }
    // Remembered per app model, so the focus-return object survives recomposition and starts fresh
    // for a new model.
    val ofr = remember(app) { OverlayFocusReturn() }
    // Any change of these keys cancels a pending run, including one still waiting for its frame.
    LaunchedEffect(sheetShown, app.rewardDialogVisible, app.gates.settingsDisabled) {
        // Update runs before the touch-exploration check, so it sees every change even when no
        // focus moves.
        val target = ofr.update(
            sheetShown, app.rewardDialogVisible, app.gates.settingsDisabled, app.configurationOpener,
        ) ?: return@LaunchedEffect
        if (!manager.isTouchExplorationEnabled) return@LaunchedEffect
        // Wait one frame so the target node is laid out.
        withFrameNanos {}
        val root = view as? RootForTest ?: return@LaunchedEffect
        // Unmerged tree, so a tag on a child of a merged node is still found.
        val node = root.semanticsOwner.getAllSemanticsNodes(false)
            .firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == target.testTag }
            ?: return@LaunchedEffect
        // A null provider moves nothing.
        view.accessibilityNodeProvider?.performAction(
            node.id, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null,
        )
    }
}
