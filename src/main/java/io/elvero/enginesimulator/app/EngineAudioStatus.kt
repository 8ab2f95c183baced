/*
 * Lists the five states the engine audio can be in.
 */
package io.elvero.enginesimulator.app

enum class EngineAudioStatus {
    IDLE,
    WAITING,
    RUNNING,
    INTERRUPTED,
    FAILED,
}
