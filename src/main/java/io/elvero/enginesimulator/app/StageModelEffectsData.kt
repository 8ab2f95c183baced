/*
 * Loads and checks the effect geometry from a StageModelGateway in one all-or-nothing pass. The
 * read method first fetches a header into StageModelEffectsInfo, checks its counts and scalars,
 * and then reads each cylinder, port, turbo axis, heat binding and outlet binding by index. Any
 * gateway call that returns false, or any out-of-range or non-finite value, makes read return
 * null, so a non-null instance always holds fully validated lists. The instance is then held by
 * StageModelEffectsState, and heatRole looks up heat bindings by material.
 */
package io.elvero.enginesimulator.app

/**
 * Geometry loaded from the generated model.
 */
internal class StageModelEffectsData(
    val frameNode: Int,
    val crankOrigin: DoubleArray,
    val deckAlong: Double,
    val crankRadius: Double,
    val bore: Double,
    val pistonBottom: Double,
    val pistonTop: Double,
    val cylinders: List<StageModelCylinder>,
    val ports: List<DoubleArray>,
    val turboAxes: List<DoubleArray>,
    val heat: List<StageModelHeatBinding>,
    val outletCount: Int,
    val outletAnchors: IntArray = IntArray(0),
) {
    /**
     * Picks the largest role among the bindings for this material and clamps it to zero or more;
     * roles -1 and 2 give 2, a lone -3 gives 0, and no match gives 0.
     */
    fun heatRole(material: Int): Int = heat
        .filter { it.material == material }
        .maxOfOrNull { it.role }
        ?.coerceAtLeast(0)
        ?: 0

    companion object {
        fun read(
            gateway: StageModelGateway,
            viewport: Long,
            nodeCount: Int,
            materialCount: Int,
        ): StageModelEffectsData? {
            // The header sets how many items to read, so it is checked before any per-item call is
            // made.
            val info = StageModelEffectsInfo()
            if (!gateway.effects(viewport, info)) return null
            // Each count is limited to MAX_EFFECT_ITEMS so a bad header cannot drive huge loops,
            // and frameNode must be a valid node index.
            if (info.frameNode !in 0 until nodeCount ||
                info.cylinderCount !in 0..StageModelAbi.MAX_EFFECT_ITEMS ||
                info.portCount !in 0..StageModelAbi.MAX_EFFECT_ITEMS ||
                info.turboAxisCount !in 0..StageModelAbi.MAX_EFFECT_ITEMS ||
                info.outletCount !in 0..StageModelAbi.MAX_EFFECT_ITEMS ||
                info.heatBindingCount !in 0..StageModelAbi.MAX_EFFECT_ITEMS
            ) return null
            val scalar = doubleArrayOf(
                info.deckAlong,
                info.crankRadius,
                info.bore,
                info.pistonBottom,
                info.pistonTop,
            )
            // A single NaN or infinity in the origin or scalars rejects the whole model.
            if (info.crankOrigin.any { !it.isFinite() } || scalar.any { !it.isFinite() }) {
                return null
            }
            // buildList and repeat are inline, so the return null inside exits read itself, not
            // just the lambda.
            val cylinders = buildList {
                repeat(info.cylinderCount) { index ->
                    val cylinder = StageModelCylinder()
                    if (!gateway.cylinder(viewport, index, cylinder)) return null
                    // Bore and rod length must be positive; phase, tilt and the other angles only
                    // need to be finite.
                    if (doubleArrayOf(
                            cylinder.phase,
                            cylinder.tilt,
                            cylinder.z,
                            cylinder.bankZ,
                            cylinder.cycleOffset,
                            cylinder.bore,
                            cylinder.crankRadius,
                            cylinder.rodLength,
                        ).any { !it.isFinite() } ||
                        cylinder.bore <= 0.0 ||
                        cylinder.rodLength <= 0.0
                    ) return null
                    add(cylinder)
                }
            }
            // readPoints returns null on the first failed or non-finite point, and the elvis turns
            // that into a null result from read.
            val ports = readPoints(info.portCount) { index, output ->
                gateway.port(viewport, index, output)
            } ?: return null
            val turboAxes = readPoints(info.turboAxisCount) { index, output ->
                gateway.turboAxis(viewport, index, output)
            } ?: return null
            val heatBindings = buildList {
                repeat(info.heatBindingCount) { index ->
                    val binding = StageModelHeatBinding()
                    // A binding must name a material below materialCount and have a finite,
                    // non-negative full glow intensity.
                    if (!gateway.heatBinding(viewport, index, binding) ||
                        binding.material !in 0 until materialCount ||
                        !binding.fullGlowIntensity.isFinite() ||
                        binding.fullGlowIntensity < 0.0f
                    ) return null
                    add(binding)
                }
            }
            // The shared bore only matters when cylinders exist, so a model without cylinders may
            // keep a bore of zero.
            if (cylinders.isNotEmpty() && info.bore <= 0.0) return null
            // One binding object is reused for every outlet; only anchorNode is kept, while
            // frameNode is checked for range and then dropped.
            val outletBinding = StageModelOutletBinding()
            val outletAnchors = IntArray(info.outletCount) { index ->
                if (
                    !gateway.outletBinding(viewport, index, outletBinding) ||
                    outletBinding.anchorNode !in 0 until nodeCount ||
                    outletBinding.frameNode !in 0 until nodeCount
                ) return null
                outletBinding.anchorNode
            }
            return StageModelEffectsData(
                frameNode = info.frameNode,
                crankOrigin = info.crankOrigin.copyOf(),
                deckAlong = info.deckAlong,
                crankRadius = info.crankRadius,
                bore = info.bore,
                pistonBottom = info.pistonBottom,
                pistonTop = info.pistonTop,
                cylinders = cylinders,
                ports = ports,
                turboAxes = turboAxes,
                heat = heatBindings,
                outletCount = info.outletCount,
                outletAnchors = outletAnchors,
            )
        }

        /**
         * Reads count points of three doubles each through the given callback, into a list sized
         * up front.
         */
        private fun readPoints(
            count: Int,
            read: (Int, DoubleArray) -> Boolean,
        ): List<DoubleArray>? = buildList(count) {
            repeat(count) { index ->
                val point = DoubleArray(3)
                if (!read(index, point) || point.any { !it.isFinite() }) return null
                add(point)
            }
        }
    }
}
