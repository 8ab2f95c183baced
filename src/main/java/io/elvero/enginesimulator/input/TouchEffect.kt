/*
 * Defines the closed set of effects a gesture yields, so a when over TouchEffect can cover every
 * case without an else branch. Drag positions are carried as PointDp, while a cancelled drag
 * carries only its target.
 */
package io.elvero.enginesimulator.input

/** The side effects a gesture on the engine or the stage can produce. */
sealed interface TouchEffect {
    /** A discrete press selected [target]. */
    data class Activate(val target: TouchTarget) : TouchEffect

    /** A drag on [target] began at [local]. */
    data class DragBegan(val target: TouchTarget, val local: PointDp) : TouchEffect

    /** A drag on [target] moved to [local]. */
    data class DragMoved(val target: TouchTarget, val local: PointDp) : TouchEffect

    /** A drag on [target] ended at [local]. */
    data class DragEnded(val target: TouchTarget, val local: PointDp) : TouchEffect

    /** A drag on [target] was cancelled before it finished. */
    data class DragCancelled(val target: TouchTarget) : TouchEffect

    /**
     * Asks for feedback described by action and carries no target.
     */
    data class Haptic(val action: HapticAction) : TouchEffect
}
