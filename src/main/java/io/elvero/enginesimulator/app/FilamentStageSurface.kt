/*
 * Hosts a Filament-rendered stage inside Compose and turns a NativeViewportMesh into Filament GPU
 * buffers. The composable creates one TextureView per stage and wires the renderer's scene, frame
 * and presentation methods into the stage's callback slots. It unhooks those slots again on
 * dispose. uploadStageMesh copies the interleaved vertices and derives per-vertex tangent
 * quaternions from the normals. It adds bone attributes when the segments are valid and builds
 * indices and a bounding box. Every direct buffer handed to Filament is appended to keep, so the
 * caller holds references to them.
 */
package io.elvero.enginesimulator.app

import android.view.TextureView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.IndexBuffer
import com.google.android.filament.SurfaceOrientation
import com.google.android.filament.VertexBuffer
import io.elvero.enginesimulator.core.NativeViewportMesh
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Composable
fun FilamentStageSurface(stage: NativeViewportRuntime, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on stage, so a new stage gets a fresh TextureView; that also restarts the effect and
    // the key block below.
    val textureView = remember(stage) { TextureView(context) }
    DisposableEffect(stage, textureView) {
        val renderer = FilamentStageRenderer(context, textureView) { stage.requestDraw() }
        // Each callback is stored in a local so onDispose can compare it by identity with what the
        // stage still holds.
        val sceneCallback: (StageScene?) -> Unit = renderer::replaceScene
        val frameCallback: (StageFrame) -> Boolean = renderer::render
        val presentedCallback: () -> Boolean = renderer::presented
        val modelSceneCallback: (StageModelScene?) -> Boolean = renderer::replaceModelScene
        val modelFrameCallback: (StageModelFrame) -> Boolean = renderer::renderModel
        stage.onScene = sceneCallback
        stage.onFrame = frameCallback
        stage.onPresented = presentedCallback
        stage.onModelFrame = modelFrameCallback
        stage.onModelScene = modelSceneCallback
        // A slot is cleared only if it still holds this effect's callback, so callbacks a newer
        // effect installed on the same stage survive. The renderer is closed after it is unhooked.
        onDispose {
            if (stage.onModelScene === modelSceneCallback) stage.onModelScene = null
            if (stage.onModelFrame === modelFrameCallback) stage.onModelFrame = null
            if (stage.onScene === sceneCallback) stage.onScene = null
            if (stage.onFrame === frameCallback) stage.onFrame = null
            if (stage.onPresented === presentedCallback) stage.onPresented = null
            renderer.close()
        }
    }
    // Keying on the view recreates AndroidView when the view changes, because its factory runs
    // only once per node.
    key(textureView) {
        AndroidView(factory = { textureView }, modifier = modifier.fillMaxSize())
    }
}

internal fun uploadStageMesh(
    engine: Engine,
    mesh: NativeViewportMesh,
    segments: StageMeshSegments?,
    keep: MutableList<ByteBuffer>,
): StageGpuMesh {
    // A mesh with zero vertices throws IllegalArgumentException.
    require(mesh.vertexCount > 0)
    val vertexBytes = direct(mesh.vertices.size * Float.SIZE_BYTES)
    vertexBytes.asFloatBuffer().put(mesh.vertices)
    // Normals are packed three floats per vertex, because SurfaceOrientation reads them tightly
    // packed.
    val positionNormals = direct(mesh.vertexCount * 3 * Float.SIZE_BYTES).asFloatBuffer()
    // Each vertex is 8 floats; the normal sits at offsets 3..5.
    for (index in 0 until mesh.vertexCount) {
        val source = index * 8
        positionNormals.put(mesh.vertices[source + 3])
        positionNormals.put(mesh.vertices[source + 4])
        positionNormals.put(mesh.vertices[source + 5])
    }
    // Flip rewinds the buffer to position 0 so the builder reads from the first normal.
    positionNormals.flip()
    // Each vertex gets one quaternion of 4 floats (16 bytes), matching the stride of the TANGENTS
    // attribute in slot 1.
    val tangentBytes = direct(mesh.vertexCount * 4 * Float.SIZE_BYTES)
    val orientation = SurfaceOrientation.Builder()
        .vertexCount(mesh.vertexCount)
        .normals(positionNormals)
        .build()
    orientation.getQuatsAsFloat(tangentBytes.asFloatBuffer())
    orientation.destroy()

    // Skinning applies only when segments are non-null and valid for this vertex count; a null
    // result compares false.
    val skinned = segments?.let { StageSegmentBones.valid(it, mesh.vertexCount) } == true
    // 8 floats of 4 bytes each make 32 bytes: position at 0, normal at 12, UV at 24.
    val vertexStride = 32
    val vertexBuffer = VertexBuffer.Builder()
        .bufferCount(if (skinned) 3 else 2)
        .vertexCount(mesh.vertexCount)
        .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, vertexStride)
        .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 24, vertexStride)
        .attribute(VertexBuffer.VertexAttribute.TANGENTS, 1, VertexBuffer.AttributeType.FLOAT4, 0, 16)
        .apply {
            if (skinned) {
                // Four ushort indices take 8 bytes and four float weights follow at offset 8,
                // which is 24 bytes or the 6 floats per vertex allocated below.
                attribute(VertexBuffer.VertexAttribute.BONE_INDICES, 2, VertexBuffer.AttributeType.USHORT4, 0, StageSegmentBones.STRIDE)
                attribute(VertexBuffer.VertexAttribute.BONE_WEIGHTS, 2, VertexBuffer.AttributeType.FLOAT4, 8, StageSegmentBones.STRIDE)
            }
        }
        .build(engine)
    vertexBuffer.setBufferAt(engine, 0, vertexBytes)
    vertexBuffer.setBufferAt(engine, 1, tangentBytes)
    keep += vertexBytes
    keep += tangentBytes

    val skin = segments?.takeIf { skinned }?.also {
        val bones = direct(mesh.vertexCount * 6 * Float.SIZE_BYTES)
        StageSegmentBones.writeAttributes(it, mesh.vertexCount, bones)
        vertexBuffer.setBufferAt(engine, 2, bones)
        keep += bones
    }?.let { StageSegmentSkin(engine, it) }

    // Filament draws indexed geometry only, so an empty index list draws the vertices in order.
    val indexBuffer = if (mesh.indices.isEmpty()) sequentialIndices(engine, mesh.vertexCount, keep) else {
        val indexBytes = direct(mesh.indices.size * Int.SIZE_BYTES)
        indexBytes.asIntBuffer().put(mesh.indices)
        keep += indexBytes
        IndexBuffer.Builder()
            .indexCount(mesh.indices.size)
            .bufferType(IndexBuffer.Builder.IndexType.UINT)
            .build(engine)
            .also { it.setBuffer(engine, indexBytes) }
    }
    // Box takes a center and half-extents. For example, x from -1 to 3 gives center 1 and
    // half-extent 2. Each half-extent has a floor of 0.001, so a flat mesh keeps some thickness.
    val minimum = mesh.boundsMin
    val maximum = mesh.boundsMax
    val bounds = Box(
        (minimum[0] + maximum[0]) / 2f,
        (minimum[1] + maximum[1]) / 2f,
        (minimum[2] + maximum[2]) / 2f,
        maxOf(0.001f, (maximum[0] - minimum[0]) / 2f),
        maxOf(0.001f, (maximum[1] - minimum[1]) / 2f),
        maxOf(0.001f, (maximum[2] - minimum[2]) / 2f),
    )
    // For sequential indices, the index count equals vertexCount.
    return StageGpuMesh(vertexBuffer, indexBuffer, mesh.vertexCount, indexBuffer.indexCount, bounds, skin)
}

/** An index buffer of 0 until [count], for geometry drawn without indices of its own. */
internal fun sequentialIndices(engine: Engine, count: Int, keep: MutableList<ByteBuffer>): IndexBuffer {
    val indexBytes = direct(count * Int.SIZE_BYTES)
    // A count of 3 gives indices 0, 1, 2.
    indexBytes.asIntBuffer().put(IntArray(count) { it })
    keep += indexBytes
    return IndexBuffer.Builder()
        .indexCount(count)
        .bufferType(IndexBuffer.Builder.IndexType.UINT)
        .build(engine)
        .also { it.setBuffer(engine, indexBytes) }
}

/**
 * Native byte order, so the floats and ints are stored as the platform reads them.
 */
internal fun direct(size: Int): ByteBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())

/**
 * An instance index maps modulo half the instance count: with 8 instances, instance 5 gives 1.
 * When fewer than 2 instances exist, the half is 0 and the index is returned unchanged.
 */
fun combustionCylinder(instance: Int, instanceCount: Int): Int =
    (instanceCount / 2).let { if (it > 0) instance % it else instance }
