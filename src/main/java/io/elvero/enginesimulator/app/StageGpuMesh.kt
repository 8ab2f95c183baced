package io.elvero.enginesimulator.app

import com.google.android.filament.Box
import com.google.android.filament.IndexBuffer
import com.google.android.filament.VertexBuffer

// The GPU side of one mesh: Filament buffers plus counts, bounds and an
// optional skin.
internal class StageGpuMesh(
    val vertices: VertexBuffer,
    val indices: IndexBuffer,
    val vertexCount: Int,
    val indexCount: Int,
    // Model-space bounding box.
    val bounds: Box,
    val skin: StageSegmentSkin?,
)
