/*
 * Records whether an ad response ID existed, without keeping its value.
 */
package io.elvero.enginesimulator.app

enum class AdIdPresence {
    PRESENT,
    ABSENT,
}
