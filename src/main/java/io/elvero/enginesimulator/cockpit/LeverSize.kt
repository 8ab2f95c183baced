/*
 * Lever size setting keyed by its stored string id; any saved value other than the large id,
 * including null, falls back to STANDARD.
 */
package io.elvero.enginesimulator.cockpit

enum class LeverSize(val storageId: String) {
    STANDARD("standard"),
    LARGE("large");

    companion object {
        fun fromStorage(saved: Any?): LeverSize = if (saved == LARGE.storageId) LARGE else STANDARD
    }
}
