package io.elvero.enginesimulator.app

// The values the effect materials read: four floats per instance and four per
// drawable, indexed globally.
internal class StageEffectValues(
    // Per instance: four floats.
    val instanceParams: FloatArray,
    // Per drawable: four floats.
    val drawParams: FloatArray,
) {
    // Whether the arrays are sized exactly for drawCount drawables and
    // instanceTotal instances.
    fun fits(drawCount: Int, instanceTotal: Int): Boolean =
        drawParams.size.toLong() == drawCount * 4L && instanceParams.size.toLong() == instanceTotal * 4L
}
