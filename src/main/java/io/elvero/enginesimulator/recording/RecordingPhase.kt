/*
 * Lists the recording lifecycle stages that RecordingSession moves through.
 */
package io.elvero.enginesimulator.recording

enum class RecordingPhase { IDLE, REQUESTING, STARTING, RECORDING, FINISHING }
