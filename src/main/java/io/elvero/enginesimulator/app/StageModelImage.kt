package io.elvero.enginesimulator.app

import java.nio.ByteBuffer

/** Exactly width * height * 4 bytes of pixels. */
class StageModelImage(
    val pixels: ByteBuffer,
    val width: Int,
    val height: Int,
)
