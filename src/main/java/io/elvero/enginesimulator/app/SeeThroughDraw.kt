package io.elvero.enginesimulator.app

/** One drawcall. */
data class SeeThroughDraw(
    val role: StageMaterialRole?,
    val material: Int,
    val static: Boolean,
    val doubleSided: Boolean,
    val entities: Int,
    val triangles: Long,
)
