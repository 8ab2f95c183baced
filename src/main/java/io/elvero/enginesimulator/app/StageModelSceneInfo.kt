/*
 * Mutable record of scene counts, bounds, contact-shadow values and default orbit radius and
 * angles. @Keep and @JvmField keep every field reachable by its name after decode.
 */
package io.elvero.enginesimulator.app

import androidx.annotation.Keep

/** Scalar scene facts retained after decode. */
@Keep
class StageModelSceneInfo {
    @JvmField var engine = 0
    @JvmField var nodeCount = 0
    @JvmField var meshCount = 0
    @JvmField var textureCount = 0
    @JvmField var materialCount = 0
    @JvmField var drawCapacity = 0
    @JvmField var instanceCapacity = 0
    /** Number of exhaust outlets in the scene. */
    @JvmField var outletCount = 0
    @JvmField val boundsMin = DoubleArray(3)
    @JvmField val boundsMax = DoubleArray(3)
    @JvmField val contactShadow = DoubleArray(6)
    @JvmField var orbitRadius = 0.0
    @JvmField var orbitTheta = 0.0
    @JvmField var orbitPhi = 0.0
}
