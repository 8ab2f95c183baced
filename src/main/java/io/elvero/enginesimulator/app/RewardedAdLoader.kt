package io.elvero.enginesimulator.app

import java.util.UUID

/** Loads one platform rewarded-advertisement unit. */
interface RewardedAdLoader {
    /**
     * Both loadClassified defaults end here, so a loader overriding only this reports every unit
     * as not paid-capable.
     */
    fun load(onComplete: (RewardedAdUnit?) -> Unit)

    /**
     * Loading that also reports whether the unit is paid-capable. Defaults to the classic
     * load, reporting the unit as not paid-capable.
     */
    fun loadClassified(onComplete: (unit: RewardedAdUnit?, paidCapable: Boolean) -> Unit) =
        load { onComplete(it, false) }

    /**
     * Attempt-aware loading. By default the operation id is ignored and the plain
     * classified load is used.
     */
    fun loadClassified(
        operationId: UUID,
        onComplete: (unit: RewardedAdUnit?, paidCapable: Boolean) -> Unit,
    ) = loadClassified(onComplete)
}
