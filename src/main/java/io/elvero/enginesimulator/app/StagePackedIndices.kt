package io.elvero.enginesimulator.app

import java.nio.ByteBuffer

/**
 * Packed index bytes, either 16-bit or 32-bit, with their index count.
 */
class StagePackedIndices(
    val sixteenBit: Boolean,
    val bytes: ByteBuffer,
    val count: Int,
)
