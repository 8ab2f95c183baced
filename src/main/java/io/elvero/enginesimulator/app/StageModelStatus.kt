package io.elvero.enginesimulator.app

/** The latest model loading state in integer form. */
class StageModelStatus {
    /**
     * Mutable fields overwritten in place, so a reader sees only the latest values.
     */
    @JvmField var state = 0
    @JvmField var failure = 0
    @JvmField var sceneGeneration = 0L
    @JvmField var studioGeneration = 0L
    @JvmField var studioTheme = 0
    @JvmField var cutaway = false
    @JvmField var token = 0L
    @JvmField var source = 0
    @JvmField var pendingSeconds = 0.0
}
