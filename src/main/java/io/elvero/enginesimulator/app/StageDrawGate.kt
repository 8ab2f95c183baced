/*
 * A pure decision function that draws effect roles only when their values fit and, for
 * per-instance roles, an instance exists.
 */
package io.elvero.enginesimulator.app

/**
 * Decides whether a material role is drawn:
 *
 * - nothing is drawn without a role or while the pose is hidden;
 * - non-effect roles are always drawn;
 * - effect roles need values that fit, and per-instance effects
 *   additionally need at least one instance.
 */
internal object StageDrawGate {
  fun shown(
    role: StageMaterialRole?,
    poseVisible: Boolean,
    valuesFit: Boolean,
    instanceCount: Int,
  ): Boolean = when {
    role == null || !poseVisible -> false
    !role.effect -> true
    !valuesFit -> false
    // Per-instance effects with zero instances are skipped.
    role.perInstance -> instanceCount > 0
    else -> true
  }
}
