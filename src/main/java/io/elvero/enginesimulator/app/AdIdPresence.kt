package io.elvero.enginesimulator.app

/**
 * Records only whether a response id existed, never the id itself.
 */
internal enum class AdIdPresence {
    PRESENT,
    ABSENT,
}
