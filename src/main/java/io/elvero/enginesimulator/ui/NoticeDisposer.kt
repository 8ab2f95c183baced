package io.elvero.enginesimulator.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectResult

// Dismisses the current notice when the effect leaves the composition.
class NoticeDisposer(private val notice: SnackbarHostState) : DisposableEffectResult {
    /**
     * This is null when no notice is showing, so disposal then does nothing.
     */
    override fun dispose() {
        notice.currentSnackbarData?.dismiss()
    }
}
