package io.elvero.enginesimulator.app

/** One texture slot of a model material, filled in place by the native bridge. */
class StageTextureBinding {
    @JvmField var bound = false
    @JvmField var texture = -1
    @JvmField var uvChannel = 0
    /** Column-major 3x3 UV transform; identity until filled. */
    @JvmField val uvTransform = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
}
