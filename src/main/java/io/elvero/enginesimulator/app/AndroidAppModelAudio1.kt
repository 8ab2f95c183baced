package io.elvero.enginesimulator.app

internal class AndroidAppModelAudio1(
    private val receiver: AndroidAppModel,
) : () -> EngineAudioFlags {
    /**
     * Calls audioFlags on every invocation; the result is not cached here.
     */
    override fun invoke(): EngineAudioFlags = receiver.audioFlags()
}
