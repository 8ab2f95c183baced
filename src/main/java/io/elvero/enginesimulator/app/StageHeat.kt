package io.elvero.enginesimulator.app

object StageHeat {
    // Weighted heat range over which glow rises from zero to full.
    const val GLOW_FROM = 0.25
    const val GLOW_FULL = 0.85
    // Turbine weight at the innermost and outermost radius.
    const val TURBINE_WEIGHT_INNER = 0.60
    const val TURBINE_WEIGHT_OUTER = 0.90
    const val WEIGHT_FLOOR = 0.45
    // Distance scale of the exhaust weight falloff toward WEIGHT_FLOOR.
    const val DECAY_LENGTH = 0.5
    const val VISIBLE_GLOW = 0.002

    // Smoothstep of the weighted heat between GLOW_FROM and GLOW_FULL.
    fun glow(heat: Double, weight: Double = 1.0): Double =
        StageEffectMath.smoothstep(GLOW_FROM, GLOW_FULL, heat * weight)

    // Inverse of glow() at weight 1: solves the smoothstep cubic for the heat.
    fun heatFromGlow(glow: Double): Double {
        // The negated test also sends NaN to 0, along with zero and negative glow.
        if (!(glow > 0.0)) return 0.0
        // Glow at or above 1 saturates at GLOW_FULL, so the recovered heat never exceeds 0.85.
        if (glow >= 1.0) return GLOW_FULL

        // Closed-form root of 3t² - 2t³ = glow, rescaled from [0,1] to [GLOW_FROM, GLOW_FULL]. For
        // example, glow 0.5 gives asin(0) = 0, so t = 0.5 and heat = 0.5 * 0.6 + 0.25 = 0.55.
        return (0.5 - kotlin.math.sin(kotlin.math.asin(1.0 - 2.0 * glow) / 3.0)) * (GLOW_FULL - GLOW_FROM) + GLOW_FROM
    }

    fun resolve(
        reported: Double,
        emissive: FloatArray,
        bindings: List<StageModelHeatBinding>,
    ): Double? {
        // A finite reported heat always wins and is clamped to [0,1]. NaN or infinite values fall
        // through to the emissive recovery.
        if (reported.isFinite()) return StageEffectMath.clamp01(reported)

        // Otherwise recover the heat from the first bound material with a usable
        // emissive reading.
        return bindings
            .filter { it.fullGlowIntensity > 0f }
            .firstNotNullOfOrNull { binding ->
                if (binding.material < 0 || binding.material >= emissive.size) return@firstNotNullOfOrNull null
                // Material indices outside emissive are skipped, as are non-finite readings, so
                // the next binding is tried. If none is usable the result is null.
                val red = emissive[binding.material].takeIf(Float::isFinite) ?: return@firstNotNullOfOrNull null
                // The red channel relative to full intensity is treated as the glow at weight 1. A
                // ratio of 1 or more maps to GLOW_FULL.
                heatFromGlow((red / binding.fullGlowIntensity).toDouble())
            }
    }

    // Per-vertex weight that decays with the distance to the nearest port, from 1
    // down to WEIGHT_FLOOR. Vertices are in the root-local frame (see meshToRoot).
    fun exhaustWeights(rootLocal: DoubleArray, portsRootLocal: List<DoubleArray>): FloatArray {
        // Positions are packed xyz triples; a trailing partial triple is ignored.
        val out = FloatArray(rootLocal.size / 3)
        for (v in out.indices) {
            // With no ports the distance stays infinite, and exp(-inf) = 0 makes every weight
            // WEIGHT_FLOOR.
            var nearest = Double.POSITIVE_INFINITY
            for (port in portsRootLocal) {
                val dx = rootLocal[v * 3] - port[0]
                val dy = rootLocal[v * 3 + 1] - port[1]
                val dz = rootLocal[v * 3 + 2] - port[2]
                nearest = minOf(nearest, kotlin.math.sqrt(dx * dx + dy * dy + dz * dz))
            }
            // At distance 0 the weight is 1.0. At 0.5 it is 0.45 + 0.55 * e^-1 ≈ 0.652.
            out[v] = (WEIGHT_FLOOR + (1.0 - WEIGHT_FLOOR) * kotlin.math.exp(-nearest / DECAY_LENGTH)).toFloat()
        }
        return out
    }

    // Per-vertex weight from the radial (y/z) distance to the nearest axis,
    // normalized over the mesh and mapped from TURBINE_WEIGHT_INNER to
    // TURBINE_WEIGHT_OUTER.
    fun turbineWeights(rootLocal: DoubleArray, axesRootLocal: List<DoubleArray>): FloatArray {
        val radialDistance = DoubleArray(rootLocal.size / 3)
        var minimumDistance = Double.POSITIVE_INFINITY
        var maximumDistance = Double.NEGATIVE_INFINITY
        for (vertex in radialDistance.indices) {
            // With no axes the radius stays infinite, and such vertices get the outer weight
            // below.
            var elementRadius = Double.POSITIVE_INFINITY
            for (axis in axesRootLocal) {
                val y = rootLocal[vertex * 3 + 1] - axis[1]
                val z = rootLocal[vertex * 3 + 2] - axis[2]
                elementRadius = minOf(elementRadius, kotlin.math.sqrt(y * y + z * z))
            }
            radialDistance[vertex] = elementRadius
            minimumDistance = minOf(minimumDistance, elementRadius)
            maximumDistance = maxOf(maximumDistance, elementRadius)
        }

        // Falls back to 1.0 when all radii are equal or the range is not finite, so the division
        // below never divides by zero.
        val radialRange = (maximumDistance - minimumDistance).takeIf {
            maximumDistance > minimumDistance && it.isFinite()
        } ?: 1.0
        return FloatArray(radialDistance.size) { vertex ->
            val outward = radialDistance[vertex].takeIf(Double::isFinite)
                ?.let { ((it - minimumDistance) / radialRange) }
                ?: 1.0
            // For example, a radius halfway between the minimum and maximum gives 0.5, so the
            // weight is 0.60 + 0.30 * 0.5 = 0.75.
            val fromLeadingEdge = StageEffectMath.clamp01(outward)
            (TURBINE_WEIGHT_INNER + (TURBINE_WEIGHT_OUTER - TURBINE_WEIGHT_INNER) * fromLeadingEdge).toFloat()
        }
    }

    // Transforms points from the frame of frameNode into the frame of the root
    // node (node 0); null when the root transform cannot be inverted.
    fun frameToRoot(points: List<DoubleArray>, nodeWorld: FloatArray, frameNode: Int): List<DoubleArray>? {
        // nodeWorld holds one 16-float matrix per node, with the root at offset 0 and frameNode at
        // frameNode * 16.
        val rootWorld = DoubleArray(16)
        val inverseRootWorld = DoubleArray(16)
        val frameWorld = DoubleArray(16)
        val frameToRoot = DoubleArray(16)
        StageEffectMath.widen(nodeWorld, 0, rootWorld)
        if (!StageEffectMath.invert(rootWorld, inverseRootWorld)) return null
        StageEffectMath.widen(nodeWorld, frameNode * 16, frameWorld)
        StageEffectMath.multiply(inverseRootWorld, frameWorld, frameToRoot)

        return points.map { point ->
            DoubleArray(3).also {
                StageEffectMath.transformPoint(frameToRoot, point[0], point[1], point[2], it)
            }
        }
    }

    // Brings the positions of a node's interleaved vertices into the root-local
    // frame as packed xyz triples; null when the root transform cannot be inverted.
    fun meshToRoot(
        vertices: FloatArray,
        vertexCount: Int,
        nodeWorld: FloatArray,
        node: Int,
    ): DoubleArray? {
        val rootWorld = DoubleArray(16)
        val inverseRootWorld = DoubleArray(16)
        val nodeWorldDouble = DoubleArray(16)
        val nodeToRoot = DoubleArray(16)
        StageEffectMath.widen(nodeWorld, 0, rootWorld)
        if (!StageEffectMath.invert(rootWorld, inverseRootWorld)) return null
        StageEffectMath.widen(nodeWorld, node * 16, nodeWorldDouble)
        StageEffectMath.multiply(inverseRootWorld, nodeWorldDouble, nodeToRoot)

        // One scratch point is reused for every vertex; its values are copied into out before the
        // next transform.
        val point = DoubleArray(3)
        val out = DoubleArray(vertexCount * 3)
        for (vertex in 0 until vertexCount) {
            // Each vertex spans VERTEX_FLOATS floats, and its position is the first three.
            val source = vertex * StageModelBuffers.VERTEX_FLOATS
            StageEffectMath.transformPoint(
                nodeToRoot,
                vertices[source].toDouble(), vertices[source + 1].toDouble(), vertices[source + 2].toDouble(),
                point,
            )
            val target = vertex * 3
            out[target] = point[0]
            out[target + 1] = point[1]
            out[target + 2] = point[2]
        }
        return out
    }
}
