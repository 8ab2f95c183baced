/*
 * Uploads an imported model's meshes, textures, material instances and an optional contact-shadow
 * disk into a Filament engine, then poses the model frame by frame from a flat integer draw table.
 * upload() calls release() first, then fills lists indexed by source mesh, texture and material
 * numbers, and keeps null entries so those indices stay aligned. apply() maps each draw row to a
 * pooled Slot of renderable entities: a Slot is rebound only when its draw key changes, gets a
 * world transform per copy, and is shown or hidden through layer mask bit 0. CPU-side buffers
 * handed to uploads are held in keep until release() has waited on the engine.
 */
package io.elvero.enginesimulator.app

import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.SurfaceOrientation
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.VertexBuffer

import io.elvero.enginesimulator.core.NativeViewportMesh

import java.nio.ByteBuffer
import java.nio.ByteOrder

// Owns the Filament footprint of an imported model: buffers, textures,
// instances, entities. Everything uploaded here is destroyed by release().
internal class StageModelRenderer(
    private val engine: Engine,
    private val scene: Scene,
    private val materials: Map<String, Material>,
    private val shadowMaterial: Material,
) {
    /**
     * CPU buffers passed to setBufferAt, setBuffer and setImage, held so uploads can still read
     * them; cleared only after flushAndWait in release().
     */
    private val keep = mutableListOf<ByteBuffer>()
    /**
     * Indexed by the source mesh number that draw rows use at offset 1; an entry is null when its
     * vertices or indices were rejected.
     */
    private val meshes = arrayListOf<GpuMesh?>()
    /**
     * Parallel to samplers and aligned to source texture numbers; both hold null where the source
     * texture was null or had no upload plan.
     */
    private val textures = arrayListOf<Texture?>()
    private val samplers = arrayListOf<TextureSampler?>()
    /**
     * Aligned to source material numbers that draw rows use at offset 2; null where no Material
     * matched the shading asset.
     */
    private val instances = arrayListOf<MaterialInstance?>()

    // Last emissive level written per material instance; NaN until the first write.
    private var emissiveApplied = FloatArray(0)
    /**
     * One slot per draw row index, kept across frames; slots only grow until release().
     */
    private val slots = arrayListOf<Slot>()
    /**
     * Per-mesh counts handed to drawValid, with 0 for rejected meshes so draws that use them can
     * be caught.
     */
    private var meshVertexCounts = IntArray(0)
    private var meshIndexCounts = IntArray(0)
    /**
     * Scratch 4x4 matrix reused for every copy in apply().
     */
    private val transform = FloatArray(16)

    /**
     * Node count from the uploaded scene; a pose's nodeWorld must hold exactly nodeCount * 16
     * floats.
     */
    private var nodeCount = 0
    private var placeholder: Texture? = null
    private var shadowMesh: StageGpuMesh? = null
    private var shadowInstance: MaterialInstance? = null
    private var shadowEntity = 0

    /**
     * Generation of the scene now on the GPU; -1 when nothing is uploaded.
     */
    var generation = -1L
        private set

    fun upload(source: StageModelScene) {
        // Drops any previous model first, so calling upload again replaces it.
        release()
        generation = source.generation
        nodeCount = source.info.nodeCount
        // The placeholder has to exist before makeInstance, which binds it to every sampler slot
        // that has no real texture.
        placeholder = whiteTexture()

        // Meshes are uploaded before the count arrays are built from them, and textures before
        // materials, because makeInstance looks textures up by index.
        for (mesh in source.meshes) meshes += uploadMesh(mesh)
        meshVertexCounts = IntArray(meshes.size) { meshes[it]?.vertexCount ?: 0 }
        meshIndexCounts = IntArray(meshes.size) { meshes[it]?.indexCount ?: 0 }
        for ((index, texture) in source.textures.withIndex()) {
            val uploaded = texture?.let {
                // Precomputed mip levels are matched to textures by position; a missing entry
                // means no precomputed mips.
                uploadTexture(it, source.textureLevels.getOrElse(index) { emptyList() })
            }
            textures += uploaded?.first
            samplers += uploaded?.second
        }
        for (data in source.materials) instances += makeInstance(data)
        // One NaN per material, so the first applyEmissive writes every finite, non-negative
        // level.
        emissiveApplied = FloatArray(source.materials.size) { Float.NaN }
        // The shadow disk is built only when the scene supplies shadow settings.
        source.shadow?.let { makeShadow(it) }
    }

    /**
     * Direct buffer in native byte order, the form Filament reads.
     */
    private fun direct(size: Int): ByteBuffer =
        ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())

    private fun whiteTexture(): Texture {
        val texture = Texture.Builder()
            .width(1).height(1).levels(1)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(Texture.InternalFormat.RGBA8)
            .build(engine)
        // Four 0xFF bytes give one opaque white RGBA8 pixel.
        val pixels = direct(4)
        pixels.put(byteArrayOf(-1, -1, -1, -1))
        pixels.flip()
        texture.setImage(
            engine,
            0,
            Texture.PixelBufferDescriptor(pixels, Texture.Format.RGBA, Texture.Type.UBYTE),
        )
        keep += pixels
        return texture
    }

    private fun uploadMesh(mesh: StageModelMesh): GpuMesh? {
        // Meshes whose vertex data fails validation become null entries rather than being dropped,
        // so later indices do not shift.
        if (!StageModelBuffers.verticesValid(mesh)) return null
        val vertexCount = mesh.vertexCount
        // An index array with a zero count is treated as unindexed; if packing rejects the
        // indices, the whole mesh is rejected.
        val packed = if (mesh.indices != null && mesh.indexCount != 0) {
            StageModelBuffers.packIndices(mesh.indices, mesh.indexCount, mesh.sourceIndexBytes, vertexCount)
                ?: return null
        } else {
            null
        }
        val colorFormat = StageModelBuffers.colorFormat(mesh)
        val normals = StageModelBuffers.normals(mesh.vertices, vertexCount)
        // Without source colours the stride falls back to 4 bytes, matching the white UBYTE4 fill
        // below.
        val colorStride = colorFormat?.bytes ?: 4
        val colorPayload = vertexCount * colorStride
        // Tangent frames as float quaternions, 16 bytes per vertex.
        val tangents = direct(vertexCount * 16)
        // The tangent frames are derived from the normals alone; the orientation helper is
        // destroyed once its quaternions are copied out.
        val orientation = SurfaceOrientation.Builder()
            .vertexCount(vertexCount)
            .normals(normals)
            .build()
        orientation.getQuatsAsFloat(tangents.asFloatBuffer())
        orientation.destroy()

        // Three buffers: 0 holds interleaved position (offset 0) and UV0 (offset 24), 1 holds
        // tangents, and 2 holds colours.
        val builder = VertexBuffer.Builder()
            .bufferCount(3)
            .vertexCount(vertexCount)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, StageModelBuffers.VERTEX_STRIDE)
            .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 24, StageModelBuffers.VERTEX_STRIDE)
            .attribute(VertexBuffer.VertexAttribute.TANGENTS, 1, VertexBuffer.AttributeType.FLOAT4, 0, 16)
            .attribute(
                VertexBuffer.VertexAttribute.COLOR,
                2,
                when (colorFormat) {
                    StageColorFormat.FLOAT3 -> VertexBuffer.AttributeType.FLOAT3
                    StageColorFormat.FLOAT4 -> VertexBuffer.AttributeType.FLOAT4
                    StageColorFormat.USHORT4_NORMALIZED -> VertexBuffer.AttributeType.USHORT4
                    StageColorFormat.UBYTE4_NORMALIZED, null -> VertexBuffer.AttributeType.UBYTE4
                },
                0,
                colorStride,
            )
        // The integer colour formats, including the white fallback, are flagged as normalized so
        // that their values read as 0..1; float colours are used as stored.
        if (colorFormat == null || colorFormat == StageColorFormat.UBYTE4_NORMALIZED ||
            colorFormat == StageColorFormat.USHORT4_NORMALIZED
        ) {
            builder.normalized(VertexBuffer.VertexAttribute.COLOR)
        }
        val vertices = builder.build(engine)
        // The tangent and colour buffers stay referenced until release().
        vertices.setBufferAt(engine, 0, mesh.vertices.duplicate())
        vertices.setBufferAt(engine, 1, tangents)
        keep += tangents
        val colorBuffer = if (colorFormat != null) {
            mesh.colors!!.duplicate()
        } else {
            // Fallback colour: for 10 vertices this writes 40 bytes of 0xFF, which is opaque white
            // per vertex.
            val white = direct(colorPayload)
            repeat(colorPayload) { white.put(0xFF.toByte()) }
            white.flip()
            white
        }
        vertices.setBufferAt(engine, 2, colorBuffer)
        keep += colorBuffer

        var indices: IndexBuffer? = null
        if (packed != null) {
            keep += packed.bytes
            indices = IndexBuffer.Builder()
                .indexCount(packed.count)
                .bufferType(
                    if (packed.sixteenBit) IndexBuffer.Builder.IndexType.USHORT else IndexBuffer.Builder.IndexType.UINT,
                )
                .build(engine)
            indices.setBuffer(engine, packed.bytes)
        }
        val min = mesh.boundsMin
        val max = mesh.boundsMax
        // Half extents are clamped to at least 0.001 so a flat mesh still has a non-empty box. For
        // min (0,0,0) and max (2,0,4), the centre is (1,0,2) and the half extents are (1,0.001,2).
        val half = FloatArray(3) { component -> (max[component] - min[component]) / 2f }
        val boundingBox = Box(
            (min[0] + max[0]) / 2f,
            (min[1] + max[1]) / 2f,
            (min[2] + max[2]) / 2f,
            kotlin.math.max(0.001f, half[0]),
            kotlin.math.max(0.001f, half[1]),
            kotlin.math.max(0.001f, half[2]),
        )
        // Unindexed draws run through an index buffer of 0 until vertexCount.
        val sequence = sequentialIndices(engine, vertexCount, keep)
        // The sequence buffer is always created, so configure can draw unindexed ranges;
        // indexCount is 0 when the mesh has no indices.
        return GpuMesh(vertices, indices, sequence, vertexCount, packed?.count ?: 0, boundingBox)
    }

    private fun uploadTexture(
        source: StageModelTexture,
        precomputed: List<StageModelImage>,
    ): Pair<Texture, TextureSampler>? {
        // A null plan means the texture is not uploaded and its slots fall back to the
        // placeholder.
        val plan = StageModelTextures.plan(source) ?: return null
        // Uploadable and sampleable; generated mips also need the mipmappable bit.
        val usage = if (plan.generateMipmaps) 536 else 24
        val texture = Texture.Builder()
            .width(source.width)
            .height(source.height)
            .levels(plan.levels)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(
                if (plan.srgb) Texture.InternalFormat.SRGB8_A8 else Texture.InternalFormat.RGBA8,
            )
            .usage(usage)
            .build(engine)
        // Level 0 always comes from the source pixels.
        uploadLevel(texture, 0, source.pixels)
        // Precomputed mips are uploaded level by level until one does not
        // match the expected size.
        for (level in 1 until plan.sourceLevels) {
            val mip = precomputed.getOrNull(level - 1)
            // Expected size halves per level and never drops below 1. For a 100x60 texture, level
            // 3 must be 12x7 with exactly 336 bytes remaining.
            val width = kotlin.math.max(1, source.width shr level)
            val height = kotlin.math.max(1, source.height shr level)
            if (mip == null || mip.width != width || mip.height != height ||
                mip.pixels.remaining().toLong() != width.toLong() * height * 4
            ) {
                break
            }
            uploadLevel(texture, level, mip.pixels)
        }
        // Generated mips run after the level uploads, so precomputed levels are present when
        // generation starts.
        if (plan.generateMipmaps) texture.generateMipmaps(engine)
        // The R wrap mode reuses the S mode.
        val sampler = TextureSampler(
            minFilter(plan.minFilter),
            magFilter(plan.magFilter),
            wrap(plan.wrapS),
            wrap(plan.wrapT),
            wrap(plan.wrapS),
        )
        sampler.anisotropy = plan.anisotropy
        return texture to sampler
    }

    // The level's buffer stays referenced until release().
    private fun uploadLevel(texture: Texture, level: Int, pixels: ByteBuffer) {
        // A duplicate shares the pixel bytes but has its own position, so the caller's buffer
        // position is not disturbed.
        val data = pixels.duplicate()
        texture.setImage(
            engine,
            level,
            Texture.PixelBufferDescriptor(data, Texture.Format.RGBA, Texture.Type.UBYTE),
        )
        keep += data
    }

    /**
     * Unknown filter values fall back to LINEAR.
     */
    private fun minFilter(value: Int): TextureSampler.MinFilter = when (value) {
        StageModelAbi.FILTER_NEAREST -> TextureSampler.MinFilter.NEAREST
        StageModelAbi.FILTER_NEAREST_MIPMAP_NEAREST -> TextureSampler.MinFilter.NEAREST_MIPMAP_NEAREST
        StageModelAbi.FILTER_LINEAR_MIPMAP_NEAREST -> TextureSampler.MinFilter.LINEAR_MIPMAP_NEAREST
        StageModelAbi.FILTER_NEAREST_MIPMAP_LINEAR -> TextureSampler.MinFilter.NEAREST_MIPMAP_LINEAR
        StageModelAbi.FILTER_LINEAR_MIPMAP_LINEAR -> TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR
        else -> TextureSampler.MinFilter.LINEAR
    }

    /**
     * Only FILTER_NEAREST gives nearest magnification; every other value, including mipmap
     * variants, gives linear.
     */
    private fun magFilter(value: Int): TextureSampler.MagFilter =
        if (value == StageModelAbi.FILTER_NEAREST) TextureSampler.MagFilter.NEAREST else TextureSampler.MagFilter.LINEAR

    /**
     * Any value other than repeat or mirror clamps to the edge.
     */
    private fun wrap(value: Int): TextureSampler.WrapMode = when (value) {
        StageModelAbi.WRAP_REPEAT -> TextureSampler.WrapMode.REPEAT
        StageModelAbi.WRAP_MIRROR -> TextureSampler.WrapMode.MIRRORED_REPEAT
        else -> TextureSampler.WrapMode.CLAMP_TO_EDGE
    }

    private fun makeInstance(source: StageModelMaterialData): MaterialInstance? {
        // The shading plan gets the texture count so it can judge texture indices against what was
        // uploaded.
        val shading = StageModelMaterials.shading(source, textures.size)
        // No matching Material asset yields a null instance; draws that use it are hidden in
        // apply().
        val material = materials[shading.asset] ?: return null
        val instance = material.createInstance()
        val base = shading.baseColor
        instance.setParameter("baseColor", base[0], base[1], base[2], base[3])
        instance.setParameter("vertexColors", if (shading.vertexColors) 1f else 0f)
        instance.setParameter("metallic", shading.metallic)
        instance.setParameter("roughness", shading.roughness)
        instance.setParameter("reflectance", shading.reflectance)
        instance.setParameter("emissive", shading.emissive[0], shading.emissive[1], shading.emissive[2])
        instance.setParameter("emissiveIntensity", shading.emissiveIntensity)
        instance.setParameter("bumpScale", shading.bumpScale)
        instance.setParameter("flatShading", if (shading.flatShading) 1f else 0f)
        // Map flags start from the plan and are zeroed below for slots whose texture is missing,
        // so the shader can tell the placeholder apart.
        val maps = shading.mapFlags()
        val placeholderTexture = placeholder!!
        val placeholderSampler = TextureSampler(TextureSampler.MagFilter.LINEAR)
        // Every sampler slot gets a binding, real or the 1x1 white placeholder, along with its UV
        // transform.
        for (slot in 0 until StageModelAbi.SLOT_COUNT) {
            val index = shading.textures[slot]
            val texture = textures.getOrNull(index)
            val textureSampler = samplers.getOrNull(index)
            // A negative index or a missing texture or sampler counts as no map.
            if (index >= 0 && texture != null && textureSampler != null) {
                instance.setParameter(StageModelMaterials.SAMPLERS[slot], texture, textureSampler)
            } else {
                maps[slot] = 0f
                instance.setParameter(StageModelMaterials.SAMPLERS[slot], placeholderTexture, placeholderSampler)
            }
            instance.setParameter(
                StageModelMaterials.TRANSFORMS[slot],
                MaterialInstance.FloatElement.MAT3,
                shading.transforms[slot],
                0,
                1,
            )
        }
        // Four flags are packed into one vector, one per map slot.
        instance.setParameter("maps", maps[0], maps[1], maps[2], maps[3])
        // Clear-coat parameters are set only on the clear-coat material.
        if (shading.asset == StageModelMaterials.CLEARCOAT_ASSET) {
            instance.setParameter("clearCoat", shading.clearCoat)
            instance.setParameter("clearCoatRoughness", shading.clearCoatRoughness)
        }
        instance.setDoubleSided(shading.doubleSided)
        instance.setCullingMode(
            when (shading.cull) {
                StageModelCull.NONE -> Material.CullingMode.NONE
                StageModelCull.BACK -> Material.CullingMode.BACK
                StageModelCull.FRONT -> Material.CullingMode.FRONT
            },
        )
        instance.setDepthCulling(shading.depthTest)
        instance.setDepthWrite(shading.depthWrite)
        return instance
    }

    private fun makeShadow(shadow: StageShadow) {
        // The disk vertex count is its float count divided by eight; a 256-float disk gives 32
        // vertices.
        val disk = StageShadow.disk()
        val mesh = NativeViewportMesh(disk.size, 0)
        disk.copyInto(mesh.vertices)
        mesh.vertexCount = disk.size / 8
        // Hand-set bounds span -1..1 in x and z and 0..0.01 in y, a thin box around the ground
        // disk.
        mesh.boundsMin[0] = -1f
        mesh.boundsMin[1] = 0f
        mesh.boundsMin[2] = -1f
        mesh.boundsMax[0] = 1f
        mesh.boundsMax[1] = 0.01f
        mesh.boundsMax[2] = 1f
        // Passing null indices leaves the mesh unindexed; the helper's buffers go into keep like
        // the model's.
        val gpu = uploadStageMesh(engine, mesh, null, keep)
        shadowMesh = gpu
        val instance = shadowMaterial.createInstance()
        instance.setParameter("opacity", shadow.opacity)
        // With frontOnly the disk is single-sided with back faces culled; otherwise both faces
        // draw.
        instance.setDoubleSided(!shadow.frontOnly)
        instance.setCullingMode(
            if (shadow.frontOnly) Material.CullingMode.BACK else Material.CullingMode.NONE,
        )
        shadowInstance = instance
        val entity = EntityManager.get().create()
        // Frustum culling is off, so the shadow is never culled by its bounds; the contact-shadow
        // priority orders it against the model's standard draws.
        RenderableManager.Builder(1)
            .boundingBox(gpu.bounds)
            .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, gpu.vertices, gpu.indices)
            .material(0, instance)
            .culling(false)
            .priority(StageMaterialRole.CONTACT_SHADOW.priority)
            .castShadows(false)
            .receiveShadows(false)
            .build(engine, entity)
        scene.addEntity(entity)
        engine.transformManager.setTransform(
            engine.transformManager.getInstance(entity),
            shadow.world(),
        )
        shadowEntity = entity
    }

    /**
     * Returns false and hides every slot when the pose's array sizes do not match its counts or
     * the uploaded node count; otherwise it returns true.
     */
    fun apply(pose: StageModelPose): Boolean {
        val draws = pose.drawCount
        // The products are computed in Long so large counts cannot overflow past the size checks.
        if (draws < 0 || draws * StageModelAbi.DRAW_INTS.toLong() > pose.draws.size ||
            pose.nodeWorld.size != nodeCount * 16 ||
            pose.instanceCount < 0 || pose.instanceCount * 16L > pose.instanceWorld.size
        ) {
            hideFrom(0)
            return false
        }
        // Emissive levels are written before any draw, even when every draw is later hidden.
        applyEmissive(pose)
        val renderables = engine.renderableManager
        val transforms = engine.transformManager
        for (draw in 0 until draws) {
            // Slots are created lazily the first time a draw index is reached.
            while (slots.size <= draw) slots += Slot()
            val slot = slots[draw]
            // A row failing validation, or naming a rejected mesh or material, hides its whole
            // slot but leaves later draws running.
            if (!StageModelBuffers.drawValid(
                    pose.draws,
                    draw,
                    nodeCount,
                    meshVertexCounts,
                    meshIndexCounts,
                    instances.size,
                    pose.instanceCount,
                ) || meshes[pose.draws[draw * StageModelAbi.DRAW_INTS + 1]] == null ||
                instances[pose.draws[draw * StageModelAbi.DRAW_INTS + 2]] == null
            ) {
                hide(slot, 0)
                continue
            }
            // Offset 6 holds the instance count; 0 means one copy placed by its node transform.
            val instanced = pose.draws[draw * StageModelAbi.DRAW_INTS + 6]
            val needed = kotlin.math.max(1, instanced)
            configure(slot, pose.draws, draw * StageModelAbi.DRAW_INTS, needed)
            for (copy in 0 until needed) {
                // Non-instanced draws read node offset 0 from nodeWorld. Instanced draws read
                // instanceWorld rows starting at offset 5: a start of 5 with 3 copies reads rows
                // 5..7, which are floats 80..128.
                val transformIndex = if (instanced == 0) {
                    pose.draws[draw * StageModelAbi.DRAW_INTS]
                } else {
                    pose.draws[draw * StageModelAbi.DRAW_INTS + 5] + copy
                }
                val source = if (instanced == 0) pose.nodeWorld else pose.instanceWorld
                source.copyInto(transform, 0, transformIndex * 16, transformIndex * 16 + 16)
                val entity = slot.entities[copy]
                transforms.setTransform(transforms.getInstance(entity), transform)
                // Copies that were hidden become visible again.
                if (copy >= slot.shown) {
                    renderables.setLayerMask(renderables.getInstance(entity), 1, 1)
                }
            }
            // Hides any copies past needed and sets shown to needed; that is how shown grows after
            // new copies were made visible.
            hide(slot, needed)
        }
        // Slots past this frame's draw count are hidden but kept for reuse.
        hideFrom(draws)
        return true
    }

    // Writes an instance's emissive level only when it changed; the NaN start
    // values force the first write.
    private fun applyEmissive(pose: StageModelPose) {
        // Levels past either array's end are ignored.
        val count = minOf(pose.emissiveIntensity.size, instances.size)
        for (index in 0 until count) {
            val level = pose.emissiveIntensity[index]
            // Non-finite and negative levels are skipped.
            if (!level.isFinite() || level < 0f || level == emissiveApplied[index]) continue
            instances[index]?.setParameter("emissiveIntensity", level)
            emissiveApplied[index] = level
        }
    }

    private fun configure(slot: Slot, draws: IntArray, offset: Int, needed: Int) {
        val mesh = draws[offset + 1]
        val material = draws[offset + 2]
        val first = draws[offset + 3]
        val count = draws[offset + 4]
        val flags = draws[offset + 8]
        // The key is node, mesh, material, first, count and flags; the initial -1 values force a
        // bind on first use. An unchanged key skips all renderable updates.
        if (!(slot.key[0] == draws[offset] && slot.key[1] == mesh && slot.key[2] == material &&
                slot.key[3] == first && slot.key[4] == count && slot.key[5] == flags)
        ) {
            val gpuMesh = meshes[mesh]!!
            val instance = instances[material]!!
            // Indexed draws read the mesh's index buffer; the others read the sequence buffer, so
            // first and count index vertices directly.
            val indexed = flags and StageModelAbi.DRAW_FLAG_INDEXED != 0
            val culled = flags and StageModelAbi.DRAW_FLAG_FRUSTUM_CULLED != 0
            val renderables = engine.renderableManager
            for (entity in slot.entities) {
                val renderable = renderables.getInstance(entity)
                if (indexed) {
                    renderables.setGeometryAt(renderable, 0, RenderableManager.PrimitiveType.TRIANGLES, gpuMesh.vertices, gpuMesh.indices!!, first, count)
                } else {
                    renderables.setGeometryAt(renderable, 0, RenderableManager.PrimitiveType.TRIANGLES, gpuMesh.vertices, gpuMesh.sequence, first, count)
                }
                renderables.setMaterialInstanceAt(renderable, 0, instance)
                renderables.setAxisAlignedBoundingBox(renderable, gpuMesh.bounds)
                renderables.setCulling(renderable, culled)
            }
            slot.key[0] = draws[offset]
            slot.key[1] = mesh
            slot.key[2] = material
            slot.key[3] = first
            slot.key[4] = count
            slot.key[5] = flags
        }
        // Creates copies up to needed; entities are never removed here, so a slot keeps its peak
        // copy count.
        while (slot.entities.size < needed) {
            val entity = EntityManager.get().create()
            // New entities are built with the current draw's geometry, so they match the key just
            // stored.
            val gpuMesh = meshes[mesh]!!
            val instance = instances[material]!!
            val builder = RenderableManager.Builder(1)
                .boundingBox(gpuMesh.bounds)
                .material(0, instance)
                .culling(flags and StageModelAbi.DRAW_FLAG_FRUSTUM_CULLED != 0)
                .priority(StageMaterialRole.STANDARD.priority)
                .castShadows(false)
                .receiveShadows(false)
            if (flags and StageModelAbi.DRAW_FLAG_INDEXED != 0) {
                builder.geometry(0, RenderableManager.PrimitiveType.TRIANGLES, gpuMesh.vertices, gpuMesh.indices!!, first, count)
            } else {
                builder.geometry(0, RenderableManager.PrimitiveType.TRIANGLES, gpuMesh.vertices, gpuMesh.sequence, first, count)
            }
            builder.build(engine, entity)
            // New copies start hidden until apply() shows them.
            engine.renderableManager.setLayerMask(engine.renderableManager.getInstance(entity), 1, 0)
            // Copies are added to the scene hidden and become visible only through layer mask bit
            // 0 in apply().
            scene.addEntity(entity)
            slot.entities += entity
        }
    }

    /**
     * Hides copies from index from up to shown and then sets shown to from; copies at or past
     * shown are already hidden.
     */
    private fun hide(slot: Slot, from: Int) {
        val renderables = engine.renderableManager
        for (copy in from until slot.shown) {
            renderables.setLayerMask(renderables.getInstance(slot.entities[copy]), 1, 0)
        }
        slot.shown = from
    }

    private fun hideFrom(draw: Int) {
        for (index in draw until slots.size) hide(slots[index], 0)
    }

    /**
     * Removes the entity from the scene, destroys its components, then frees the entity id.
     */
    private fun destroyEntity(entity: Int) {
        scene.remove(entity)
        engine.destroyEntity(entity)
        EntityManager.get().destroy(entity)
    }

    fun release() {
        // Entities are destroyed before the instances and buffers they reference.
        for (slot in slots) for (entity in slot.entities) destroyEntity(entity)
        slots.clear()
        if (shadowEntity != 0) destroyEntity(shadowEntity)
        shadowEntity = 0
        shadowInstance?.let(engine::destroyMaterialInstance)
        shadowInstance = null
        shadowMesh?.let {
            // The shadow mesh's index buffer is destroyed along with its vertex buffer.
            engine.destroyIndexBuffer(it.indices)
            engine.destroyVertexBuffer(it.vertices)
        }
        shadowMesh = null
        for (instance in instances) instance?.let(engine::destroyMaterialInstance)
        instances.clear()
        for (texture in textures) texture?.let(engine::destroyTexture)
        textures.clear()
        samplers.clear()
        placeholder?.let(engine::destroyTexture)
        placeholder = null
        for (mesh in meshes) {
            mesh ?: continue
            mesh.indices?.let(engine::destroyIndexBuffer)
            // The sequence buffer exists for every uploaded mesh, so it is destroyed without a
            // null check.
            engine.destroyIndexBuffer(mesh.sequence)
            engine.destroyVertexBuffer(mesh.vertices)
        }
        meshes.clear()
        meshVertexCounts = IntArray(0)
        meshIndexCounts = IntArray(0)
        emissiveApplied = FloatArray(0)
        generation = -1L
        // Waits for the engine to process pending commands before the CPU buffers used by uploads
        // are dropped.
        engine.flushAndWait()
        keep.clear()
    }

    /**
     * GPU buffers for one mesh: indices is null when unindexed, while sequence is always present
     * for range draws.
     */
    private class GpuMesh(
        val vertices: VertexBuffer,
        val indices: IndexBuffer?,
        val sequence: IndexBuffer,
        val vertexCount: Int,
        val indexCount: Int,
        val bounds: Box,
    )

    /**
     * Pooled renderables for one draw row: entities holds every copy ever created, key is the last
     * bound draw configuration, and shown counts the leading copies now visible.
     */
    private class Slot {
        val entities = arrayListOf<Int>()
        val key = IntArray(6) { -1 }
        var shown = 0
    }
}
