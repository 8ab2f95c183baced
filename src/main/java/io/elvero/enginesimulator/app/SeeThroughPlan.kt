package io.elvero.enginesimulator.app

/** What the see-through order would produce, computed from the drawcalls alone. */
class SeeThroughPlan(private val draws: List<SeeThroughDraw>) {
    /** Drawcalls the order touches. */
    val parts: List<Int> =
        draws.indices.filter { draws[it].static && draws[it].role == StageMaterialRole.STANDARD }

    /** Distinct materials behind them. */
    val sources: List<Int> = parts.map { draws[it].material }.distinct()

    /** Role of the copy, by the sidedness of the source drawcall. */
    fun copyRole(draw: Int): StageMaterialRole =
        if (draws[draw].doubleSided) StageMaterialRole.SEE_THROUGH_TWO_SIDED
        else StageMaterialRole.SEE_THROUGH

    /**
     * A double-sided part with 3 entities of 100 triangles adds 3 draws and 300 triangles;
     * single-sided parts add only to meshes.
     */
    fun cost(): SeeThroughCost {
        // Extra draws and triangles come only from double-sided parts.
        val doubled = parts.filter { draws[it].doubleSided }
        // Materials counts distinct sources, so parts sharing one material count once.
        return SeeThroughCost(
            meshes = parts.size,
            materials = sources.size,
            extraDraws = doubled.sumOf { draws[it].entities },
            extraTriangles = doubled.sumOf { draws[it].triangles * draws[it].entities },
        )
    }
}
