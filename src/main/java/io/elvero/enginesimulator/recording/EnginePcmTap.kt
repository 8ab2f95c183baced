/*
 * Native engine PCM calls; read returns negative on failure.
 */
package io.elvero.enginesimulator.recording

object EnginePcmTap {
    external fun begin(): Int
    external fun read(target: ShortArray): Int
    external fun end()
}
