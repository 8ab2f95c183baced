/*
 * Enumerates two engine confirmation kinds, each carrying a fixed lowercase wireValue string.
 */
package io.elvero.enginesimulator.persistence

enum class EngineConfirmation(val wireValue: String) {
    DEFAULT("default"),

    REWARD("reward"),
}
