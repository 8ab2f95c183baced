package io.elvero.enginesimulator.input

interface HapticSink {
    fun play(action: HapticAction)
}
