/*
 * Implements StageModelGateway over native code. Lifecycle and package calls go straight to
 * JniAdvancedGateway, while model data reads use this class's own external functions. Every data
 * read first calls requireModelThread, so those methods may only be called on the model thread.
 * Most reads fill a caller-supplied output object and return a success flag. The mesh, texture and
 * image reads instead fill fresh primitive arrays, hand them to StageModelJni to build a result,
 * and return null when the native read fails. The companion's source builds this gateway and its
 * loader only when the native side reports itself available.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import io.elvero.enginesimulator.core.JniAdvancedGateway
import java.nio.ByteBuffer

internal class JniStageModelGateway(private val advanced: JniAdvancedGateway) : StageModelGateway {

    override fun request(viewport: Long): Long = advanced.requestModel(viewport)

    override fun attach(viewport: Long, token: Long, asset: Long): Int =
        advanced.attachModel(viewport, token, asset)

    override fun fail(viewport: Long, token: Long, failure: Int) {
        advanced.failModel(viewport, token, failure)
    }

    /**
     * A single scratch buffer reused by every status call. StageModelJni copies it into out only
     * when modelStatusInto returns true; on false, out is left as it was.
     */
    private val values = LongArray(9)
    override fun status(viewport: Long, out: StageModelStatus): Boolean =
        advanced.modelStatusInto(viewport, values).also { if (it) StageModelJni.status(values, out) }

    override fun setCutaway(viewport: Long, cutaway: Boolean) {
        advanced.setModelCutaway(viewport, cutaway)
    }

    override fun setStudioTheme(viewport: Long, theme: Int) {
        advanced.setStudioTheme(viewport, theme)
    }

    // Model data reads must run on the model thread; `requireModelThread` asserts this.
    override fun scene(viewport: Long, out: StageModelSceneInfo): Boolean {
        advanced.requireModelThread()
        return nativeModelScene(viewport, out)
    }

    /**
     * The native call fills counts, bounds and buffers in place, with array sizes taken from
     * StageModelJni's constants. A false result yields null and skips StageModelJni.mesh entirely.
     */
    override fun mesh(viewport: Long, index: Int): StageModelMesh? {
        advanced.requireModelThread()
        val counts = IntArray(StageModelJni.MESH_INTS)
        val bounds = FloatArray(StageModelJni.MESH_BOUNDS_FLOATS)
        val buffers = arrayOfNulls<ByteBuffer>(StageModelJni.MESH_BUFFERS)
        return if (!nativeModelMesh(viewport, index, counts, bounds, buffers)) null
        else StageModelJni.mesh(counts, bounds, buffers)
    }

    override fun material(viewport: Long, index: Int, out: StageModelMaterialData): Boolean {
        advanced.requireModelThread()
        return nativeModelMaterial(viewport, index, out)
    }

    override fun texture(viewport: Long, index: Int): StageModelTexture? {
        advanced.requireModelThread()
        val values = IntArray(StageModelJni.TEXTURE_INTS)
        // A null pixel buffer from native ends the read with null. Otherwise, values holds the
        // integer fields that StageModelJni.texture pairs with the pixels.
        val pixels = nativeModelTexture(viewport, index, values) ?: return null
        return StageModelJni.texture(pixels, values)
    }

    override fun textureLevel(viewport: Long, texture: Int, level: Int): StageModelImage? {
        advanced.requireModelThread()
        val size = IntArray(StageModelJni.IMAGE_INTS)
        // Same pattern as texture: size is filled by native, and a missing level buffer returns
        // null.
        val pixels = nativeModelTextureLevel(viewport, texture, level, size) ?: return null
        return StageModelJni.image(pixels, size)
    }

    override fun pose(viewport: Long, into: StageModelPose): Boolean {
        advanced.requireModelThread()
        return nativeModelPose(viewport, into)
    }

    override fun effects(viewport: Long, out: StageModelEffectsInfo): Boolean {
        advanced.requireModelThread()
        return nativeModelEffects(viewport, out)
    }

    override fun cylinder(viewport: Long, index: Int, out: StageModelCylinder): Boolean {
        advanced.requireModelThread()
        return nativeModelCylinder(viewport, index, out)
    }

    override fun port(viewport: Long, index: Int, out: DoubleArray): Boolean {
        advanced.requireModelThread()
        // The length check short-circuits, so an out array of two elements returns false without
        // reaching native code. The native side therefore only ever writes into at least three
        // slots.
        return out.size >= 3 && nativeModelPort(viewport, index, out)
    }

    override fun turboAxis(viewport: Long, index: Int, out: DoubleArray): Boolean {
        advanced.requireModelThread()
        // Same three-slot guard as port.
        return out.size >= 3 && nativeModelTurboAxis(viewport, index, out)
    }

    override fun heatBinding(viewport: Long, index: Int, out: StageModelHeatBinding): Boolean {
        advanced.requireModelThread()
        return nativeModelHeatBinding(viewport, index, out)
    }

    override fun effectInput(viewport: Long, out: StageModelEffectInput): Boolean {
        advanced.requireModelThread()
        return nativeModelEffectFrame(viewport, out)
    }

    override fun outletBinding(viewport: Long, index: Int, out: StageModelOutletBinding): Boolean {
        advanced.requireModelThread()
        return nativeModelOutletBinding(viewport, index, out)
    }

    /**
     * Unlike the model data reads, this call does not assert the model thread. It returns false
     * without a native call when the advanced gateway is unavailable.
     */
    override fun studioLighting(theme: Int, out: StageStudioLighting): Boolean =
        advanced.available() && nativeStudioLighting(theme, out)

    /**
     * modelPackageFile returns a pair or null. The pair is destructured into the asset reference
     * and a counts array, whose first two entries become the package info's counts. A null pair
     * yields null.
     */
    override fun packageInfo(engine: Int, indexJson: ByteArray): StageModelPackageInfo? =
        advanced.modelPackageFile(engine, indexJson)?.let { (assetRef, counts) ->
            StageModelPackageInfo(assetRef, counts[0], counts[1])
        }

    override fun loadAsset(
        engine: Int,
        indexJson: ByteArray,
        compressed: ByteArray,
        raw: ByteArray,
        failure: IntArray,
    ): Long = advanced.loadModelAsset(engine, indexJson, compressed, raw, failure)

    override fun releaseAsset(asset: Long) {
        advanced.releaseModelAsset(asset)
    }

    /**
     * These external functions are bound by JNI to native symbols for this class. Calling one with
     * no native implementation bound throws UnsatisfiedLinkError.
     */
    private external fun nativeModelScene(viewport: Long, out: StageModelSceneInfo): Boolean
    private external fun nativeModelMesh(viewport: Long, index: Int, counts: IntArray, bounds: FloatArray, buffers: Array<ByteBuffer?>): Boolean
    private external fun nativeModelMaterial(viewport: Long, index: Int, out: StageModelMaterialData): Boolean
    private external fun nativeModelTexture(viewport: Long, index: Int, values: IntArray): ByteBuffer?
    private external fun nativeModelTextureLevel(viewport: Long, texture: Int, level: Int, values: IntArray): ByteBuffer?
    private external fun nativeModelPose(viewport: Long, into: StageModelPose): Boolean
    private external fun nativeModelEffects(viewport: Long, out: StageModelEffectsInfo): Boolean
    private external fun nativeModelCylinder(viewport: Long, index: Int, row: StageModelCylinder): Boolean
    private external fun nativeModelPort(viewport: Long, index: Int, out: DoubleArray): Boolean
    private external fun nativeModelTurboAxis(viewport: Long, index: Int, out: DoubleArray): Boolean
    private external fun nativeModelHeatBinding(viewport: Long, index: Int, out: StageModelHeatBinding): Boolean
    private external fun nativeModelEffectFrame(viewport: Long, out: StageModelEffectInput): Boolean
    private external fun nativeModelOutletBinding(viewport: Long, index: Int, out: StageModelOutletBinding): Boolean
    private external fun nativeStudioLighting(theme: Int, out: StageStudioLighting): Boolean

    companion object {
        /** Returns a model source backed by the native gateway, or null when it is unavailable. */
        fun source(context: Context, advanced: JniAdvancedGateway): StageModelSource? {
            // Checking availability first means no gateway or loader is built without native
            // support.
            if (!advanced.available()) return null
            val gateway = JniStageModelGateway(advanced)
            // The same gateway instance backs both the source and its Android loader.
            return StageModelSource(gateway, StageModelLoader.android(context, gateway))
        }
    }
}
