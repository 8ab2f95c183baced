package io.elvero.enginesimulator.app

/**
 * One-shot PCM for a [CueKind]: the sample data and its sample rate.
 */
class CuePcm(
    val samples: FloatArray,
    val sampleRate: Int,
)
