package io.elvero.enginesimulator.app

/** Exactly one of asset and failure is non-zero. */
class StageModelLoad(
    val engine: Int,
    val asset: Long,
    /** 0, or a failure reason. */
    val failure: Int,
)
