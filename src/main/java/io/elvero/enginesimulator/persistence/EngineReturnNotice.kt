/*
 * Reasons returnNotice gives for an inactive paid pass: lapsed or never held.
 */
package io.elvero.enginesimulator.persistence

enum class EngineReturnNotice {
    EXPIRED,
    UNAVAILABLE,
}
