/*
 * Holds a triangle mesh that is checked once at construction, so the later loops index the arrays
 * without bounds checks. bounds scans the positions for an axis-aligned box. toNonIndexed copies
 * the attributes of each index into a new mesh whose indices are null.
 */
package io.elvero.enginesimulator.app

// Immutable triangle mesh in model space. It carries no GPU handles.
internal class StageEffectMesh(
    val positions: FloatArray,
    val normals: FloatArray,
    val uvs: FloatArray,
    // null means the mesh is already triangle-expanded.
    val indices: IntArray?,
) {
    /**
     * vertexCount is a getter with no backing field, so it already works here even though it is
     * declared further down.
     */
    init {
        require(positions.size % 3 == 0 && normals.size == positions.size && uvs.size == vertexCount * 2)
        if (indices != null) {
            require(indices.size % 3 == 0 && indices.all { it in 0 until vertexCount })
        }
    }

    val vertexCount: Int get() = positions.size / 3

    /**
     * Without indices, every three consecutive vertices form one triangle, so 9 vertices give 3
     * triangles.
     */
    val triangleCount: Int get() = indices?.let { it.size / 3 } ?: vertexCount / 3

    // {minX, minY, minZ, maxX, maxY, maxZ} in model space.
    fun bounds(): FloatArray {
        // The box starts inverted so that the first vertex sets both extremes. With zero vertices
        // it stays min = MAX_VALUE and max = -MAX_VALUE.
        val result = floatArrayOf(
            Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
            -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
        )
        for (vertex in 0 until vertexCount) {
            for (axis in 0 until 3) {
                val value = positions[vertex * 3 + axis]
                if (value < result[axis]) result[axis] = value
                if (value > result[3 + axis]) result[3 + axis] = value
            }
        }
        return result
    }

    // Expands indices into one vertex per triangle corner.
    fun toNonIndexed(): StageEffectMesh {
        // A mesh that is already expanded returns itself, not a copy.
        val source = indices ?: return this
        val positions = FloatArray(source.size * 3)
        val normals = FloatArray(source.size * 3)
        val uvs = FloatArray(source.size * 2)
        for (corner in source.indices) {
            val vertex = source[corner]
            for (axis in 0 until 3) {
                positions[corner * 3 + axis] = this.positions[vertex * 3 + axis]
                normals[corner * 3 + axis] = this.normals[vertex * 3 + axis]
            }
            uvs[corner * 2] = this.uvs[vertex * 2]
            uvs[corner * 2 + 1] = this.uvs[vertex * 2 + 1]
        }
        // Vertices shared between triangles are duplicated. For example, 4 vertices with 6 indices
        // become 6 vertices.
        return StageEffectMesh(positions, normals, uvs, indices = null)
    }
}
