package io.elvero.enginesimulator.app

import java.nio.ByteBuffer

/** One parsed mesh with its vertex, index and color data. */
class StageModelMesh(
    val vertices: ByteBuffer,
    val vertexCount: Int,
    val indices: ByteBuffer?,
    val indexCount: Int,
    val boundsMin: FloatArray,
    val boundsMax: FloatArray,
    val colors: ByteBuffer?,
    val colorType: Int,
    val colorItemSize: Int,
    val colorNormalized: Boolean,
    val sourceIndexBytes: Int,
    val drawStart: Int,
    val drawCount: Int,
)
