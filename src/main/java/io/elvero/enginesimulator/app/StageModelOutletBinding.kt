package io.elvero.enginesimulator.app

class StageModelOutletBinding {
    /** Node that owns the model-local outlet pose. */
    @JvmField var anchorNode: Int = 0
    /** Node that owns the world frame. */
    @JvmField var frameNode: Int = 0
    /**
     * The outlet position and direction are x, y, z in the anchor node's model-local space.
     */
    @JvmField val localPosition: DoubleArray = DoubleArray(3)
    @JvmField val localDirection: DoubleArray = DoubleArray(3)
}
