package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.core.NativeViewportMesh
import io.elvero.enginesimulator.core.NativeViewportScene

/**
 * Runtime-skinning segment tables for one scene's meshes. A
 * mesh whose table does not tile or validate is marked broken;
 * a table set that does not tile the scene is not used at all.
 * [transformCount] is the scene's segment count, at least 0.
 */
internal class StageSceneSegments private constructor(
    private val tables: Array<StageMeshSegments?>,
    // Per scene mesh: true when its authored segments were refused.
    private val brokenMeshes: BooleanArray,
    val transformCount: Int,
) {
    /**
     * Out-of-range mesh indices give null, the same as an unskinned mesh.
     */
    fun skinned(mesh: Int): StageMeshSegments? = tables.getOrNull(mesh)

    fun broken(mesh: Int): Boolean = mesh in brokenMeshes.indices && brokenMeshes[mesh]

    companion object {
        val NONE = StageSceneSegments(emptyArray(), BooleanArray(0), 0)

        fun of(
            meshes: List<StageMeshSegments?>,
            vertexCounts: IntArray,
            sceneCount: Int,
        ): StageSceneSegments {
            val tables = arrayOfNulls<StageMeshSegments>(meshes.size)
            val broken = BooleanArray(meshes.size)
            var next = 0L
            for ((index, table) in meshes.withIndex()) {
                // Null or empty tables take no scene segments and are not marked broken.
                if (table == null || table.size == 0) continue
                // A table tiles when it starts where the earlier non-empty tables end, e.g. sizes
                // 3 then 2 need firsts 0 and 3 and a sceneCount of 5.
                val tiles = table.first.toLong() == next &&
                    StageSegmentBones.valid(table, vertexCounts.getOrElse(index) { 0 })
                // Advances even for a broken mesh, so later meshes keep their slots. Long keeps
                // the running sum from overflowing.
                next += table.size.toLong()
                if (tiles) {
                    tables[index] = table
                } else {
                    // A bad mesh takes only its own part out of the animation.
                    broken[index] = true
                }
            }
            // A sceneCount of -1, from a negative native count, never matches, so every table is
            // dropped.
            if (next != sceneCount.toLong()) {
                // A table set that does not tile the scene is not used at all.
                for (index in meshes.indices) {
                    if (tables[index] != null) {
                        tables[index] = null
                        broken[index] = true
                    }
                }
            }
            return StageSceneSegments(tables, broken, sceneCount.coerceAtLeast(0))
        }

        fun fromNative(scene: NativeViewportScene, meshes: List<NativeViewportMesh>): StageSceneSegments {
            // No segments anywhere: the shared empty instance.
            if (scene.segmentCount == 0L && meshes.all { it.segments.isEmpty() }) return NONE
            val tables = meshes.map { mesh ->
                val segmentCount = mesh.segments.size / 3
                if (segmentCount == 0) {
                    null
                } else {
                    StageMeshSegments(
                        IntArray(segmentCount) { mesh.segments[it * 3] },
                        IntArray(segmentCount) { mesh.segments[it * 3 + 1] },
                        IntArray(segmentCount) { mesh.segments[it * 3 + 2] },
                        mesh.firstPaletteIndex,
                    )
                }
            }
            val vertexCounts = IntArray(meshes.size) { meshes[it].vertexCount }
            // Counts above Int.MAX_VALUE clamp to it; negatives become -1, which no table set can
            // tile.
            return of(tables, vertexCounts, scene.segmentCount.coerceIn(-1L, Int.MAX_VALUE.toLong()).toInt())
        }
    }
}
