/*
 * Holds the see-through cost totals that SeeThroughPlan.cost computes from drawcalls.
 */
package io.elvero.enginesimulator.app

/**
 * The extra counts come only from double-sided parts, with each part's triangles multiplied by its
 * entity count.
 */
data class SeeThroughCost(val meshes: Int, val materials: Int, val extraDraws: Int, val extraTriangles: Long)
