package io.elvero.enginesimulator.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import kotlinx.coroutines.flow.FlowCollector

/** Transmet chaque état de la feuille et son indicateur à [SheetClose.motion]. */
@OptIn(ExperimentalMaterial3Api::class)
internal class MotionCollector(private val close: SheetClose) : FlowCollector<Pair<SheetValue, Boolean>> {
    /**
     * Each sheet value and its flag are passed to close.motion unchanged, in the order they are
     * emitted.
     */
    override suspend fun emit(value: Pair<SheetValue, Boolean>) {
        val (target, animating) = value
        close.motion(target, animating)
    }
}
