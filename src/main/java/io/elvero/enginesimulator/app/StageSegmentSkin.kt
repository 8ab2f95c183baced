package io.elvero.enginesimulator.app

import com.google.android.filament.Engine
import com.google.android.filament.RenderableManager
import com.google.android.filament.SkinningBuffer
import java.nio.FloatBuffer

/**
 * One renderable's runtime-skinning bone buffer, derived from
 * the model's segment records.
 */
internal class StageSegmentSkin(engine: Engine, private val segments: StageMeshSegments) {
    val boneCount = StageSegmentBones.boneCount(segments)

    /** The bone buffer, initialized on creation. */
    val buffer: SkinningBuffer =
        SkinningBuffer.Builder().boneCount(boneCount).initialize(true).build(engine)

    /**
     * 16 floats per bone, one 4x4 matrix each: 3 segments give 4 bones and 64 floats.
     */
    private val bones = FloatArray(boneCount * 16)
    private val upload: FloatBuffer = direct(bones.size * 4).asFloatBuffer()

    /**
     * Packs one palette and uploads it. Returns false — and
     * uploads nothing — when packing refuses the palette.
     */
    fun update(engine: Engine, palette: FloatArray): Boolean {
        // On refusal nothing is uploaded, so the buffer keeps the last accepted pose.
        if (!StagePoseMath.packBones(palette, segments, bones)) return false
        // Clear then flip, so the upload covers exactly the packed bones from index 0.
        upload.clear()
        upload.put(bones).flip()
        // Offset 0 and boneCount: every upload replaces all bones.
        buffer.setBonesAsMatrices(engine, upload, boneCount, 0)
        return true
    }

    /** Enables skinning with this buffer on a renderable's builder. */
    fun attach(builder: RenderableManager.Builder): RenderableManager.Builder =
        builder.enableSkinningBuffers(true).skinning(buffer, boneCount, 0)

    fun destroy(engine: Engine) {
        engine.destroySkinningBuffer(buffer)
    }
}
