/*
 * Callback that returns the bytes for a name under a size limit, or null.
 */
package io.elvero.enginesimulator.app

fun interface StageModelFiles {
    fun read(name: String, limit: Int): ByteArray?
}
