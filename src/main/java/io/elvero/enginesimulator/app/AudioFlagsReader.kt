/*
 * Adapts the app model's audio flags lookup into a plain function.
 */
package io.elvero.enginesimulator.app

internal class AudioFlagsReader(
    private val receiver: AndroidAppModel,
) : () -> EngineAudioFlags {
    override fun invoke(): EngineAudioFlags = receiver.audioFlags()
}
