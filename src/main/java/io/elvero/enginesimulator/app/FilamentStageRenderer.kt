/*
 * Drives a Filament engine that draws either a stage scene or a model scene into a TextureView,
 * and every entry point must run on the thread that built it. UiHelper callbacks create and
 * destroy the swap chain and set the viewport. replaceScene and replaceModelScene first release
 * whatever was loaded, then build new meshes, renderables, lights and contact shadows. For each
 * frame, render or renderModel applies the pose, see-through state and camera (plus
 * camera-distance blend ranks for stage scenes) before submitting, and presented polls a fence on
 * the last submitted frame. Materials, the three room lights and the indirect light live until
 * close, which destroys objects before the things they depend on.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import android.view.Surface
import android.view.TextureView

import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Fence
import com.google.android.filament.Filament
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.UiHelper

import io.elvero.enginesimulator.core.NativeViewportCamera
import io.elvero.enginesimulator.core.NativeViewportDraw
import io.elvero.enginesimulator.core.NativeViewportMesh
import io.elvero.enginesimulator.core.NativeViewportPose

import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.pow

/**
 * Owns Filament objects and draws them into a TextureView surface.
 *
 * The renderer clears to a transparent color so it composites over whatever lies behind the view.
 */
internal class FilamentStageRenderer(
    context: Context,
    texture: TextureView,
    private val requestDraw: () -> Unit,
) : UiHelper.RendererCallback, AutoCloseable {

    /**
     * Thread that built the renderer; checkOwner rejects calls from any other thread, so every
     * public entry point and callback runs on this one.
     */
    private val owner: Thread = Thread.currentThread()
    private val uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)
    private val assets = context.assets
    /**
     * Entity ids of the three directional room lights; they survive scene replacement and are
     * destroyed only in close.
     */
    private val permanentLights = mutableListOf<Int>()
    /**
     * GPU meshes in scene order, so index i matches scene.meshes[i]; when the scene has shadows,
     * the shared disk mesh is appended last, one index past every scene mesh.
     */
    private val meshes = mutableListOf<StageGpuMesh>()
    private var sceneSegments = StageSceneSegments.NONE
    /**
     * Per scene mesh, whether the current segment palette lets it show; sized to scene.meshes, so
     * the shadow disk has no entry.
     */
    private var meshShown = BooleanArray(0)
    /**
     * One entry per scene draw, at the same index as scene.draws and the pose's per-draw arrays.
     */
    private val draws = mutableListOf<GpuDraw>()
    /**
     * Point lights in scene.lights order; light i reads pose.lightPositions[3i..3i+2] and
     * pose.lightIntensities[i].
     */
    private val effectLights = mutableListOf<Int>()
    /**
     * One entry per scene shadow, in scene.shadows order.
     */
    private val shadows = mutableListOf<GpuDraw>()
    /**
     * Shadow material instances, shared by every shadow with the same opacity and frontOnly pair;
     * shadow GpuDraws don't list them, so they are destroyed only through this map.
     */
    private val shadowInstances = mutableMapOf<Pair<Float, Boolean>, MaterialInstance>()
    /**
     * Keyed by scene material index, so every see-through part that uses one material shares a
     * single copy.
     */
    private val seeThroughCopies = mutableMapOf<Int, MaterialInstance>()
    /**
     * Last see-through flag passed in; applySeeThrough does work only when it changes.
     */
    private var seeThroughOn = false
    /**
     * True only while see-through is on and its plan has at least one part; it extends blend
     * ranking to render order 0.
     */
    private var seeThroughActive = false
    /**
     * Per draw, whether it is currently switched to a see-through copy.
     */
    private var seeThroughPart = BooleanArray(0)
    /**
     * Scratch arrays for blend ranking, sized in replaceScene to draws plus shadows: draw i uses
     * slot i and shadow j uses slot draws.size + j. rankBounds holds StageBlendRank.BOUNDS floats
     * per slot.
     */
    private var rankBounds = FloatArray(0)
    private var rankDepth = FloatArray(0)
    private var rankOrder = IntArray(0)
    private var rankEntities = IntArray(0)
    private var rankSorted = IntArray(0)
    private var rankFirst = IntArray(0)
    private var rankTarget = IntArray(0)
    /**
     * Host buffers of uploaded data are kept here so they outlive the asynchronous upload; they
     * are dropped only after flushAndWait in releaseStageScene.
     */
    private val uploadBuffers = mutableListOf<ByteBuffer>()
    /**
     * Scratch 4x4 matrix that StagePoseMath fills for each renderable before setTransform.
     */
    private val transform = FloatArray(16)

    /**
     * Tracks fences for submitted frames; the lambdas read engine only when called, which is after
     * init has assigned it.
     */
    private val presentation = StagePresentation<Fence>(
        create = { engine.createFence() },
        query = { fence ->
            when (fence.wait(Fence.Mode.FLUSH, 0L)) {
                // A wait with a zero timeout never blocks: a pending fence maps to null, a
                // signalled one to true, and any other status to false.
                Fence.FenceStatus.TIMEOUT_EXPIRED -> null
                Fence.FenceStatus.CONDITION_SATISFIED -> true
                else -> false
            }
        },
        destroy = { fence -> engine.destroyFence(fence) },
    )

    private val engine: Engine
    private val renderer: Renderer
    private val scene: Scene
    private val view: View
    private val cameraEntity: Int
    private val camera: Camera
    /**
     * Exposure from the camera's initial settings, computed once and passed to the studio rig and
     * the model effects.
     */
    private val cameraExposure: Float
    private val standard: Material
    private val afterfire: Material
    /**
     * Whether the afterfire material supports the newer flame look; passed to every StageFlameLook
     * call.
     */
    private val newFlame: Boolean
    private val shadowMaterial: Material
    private val effects: FilamentStageEffects
    /**
     * Second scene, used only while a model scene is loaded; the view switches between it and
     * scene.
     */
    private val modelScene: Scene
    private val roomLighting: StageRoomLighting
    /**
     * Non-null only while a stage scene is loaded, while model holds a loaded model scene; both
     * replace calls release both kinds first, so at most one is loaded.
     */
    private var stageScene: StageScene? = null
    private var swapChain: SwapChain? = null
    private var model: StageModelRenderer? = null
    private var modelEffects: StageModelEffectsRenderer? = null
    /**
     * Cached after the first successful load and kept across model replacements until close.
     */
    private var modelMaterials: Map<String, Material>? = null
    private var studioRig: StageStudioRig? = null
    private var closed = false

    init {
        // Filament.init has to run before any Filament object is created.
        Filament.init()
        val engineConfig = Engine.Config()
        // Needed because makeRoomLights adds three directional lights to one scene.
        engineConfig.enableMultipleDirectionalLights = true
        engine = Engine.Builder()
            .config(engineConfig)
            .build()
        renderer = engine.createRenderer()
        scene = engine.createScene()
        view = engine.createView()
        modelScene = engine.createScene()
        cameraEntity = EntityManager.get().create()
        camera = engine.createCamera(cameraEntity)
        cameraExposure = StageStudioLight.cameraExposure(
            camera.getAperture(),
            camera.getShutterSpeed(),
            camera.getSensitivity(),
        )
        // The view starts on the stage scene; replaceModelScene switches it to modelScene, and
        // releaseModel switches it back.
        view.setScene(scene)
        view.setCamera(camera)
        view.setBlendMode(View.BlendMode.TRANSLUCENT)

        val clearOptions = Renderer.ClearOptions()
        clearOptions.clear = true
        clearOptions.clearColor = floatArrayOf(0f, 0f, 0f, 0f)
        renderer.setClearOptions(clearOptions)
        standard = loadMaterial("engine_standard")
        afterfire = loadMaterial("engine_afterfire")
        newFlame = StageFlameLook.supports(afterfire)
        shadowMaterial = loadMaterial("engine_shadow")
        // Effects load their materials through loadMaterial, so those payloads also go into
        // uploadBuffers.
        effects = FilamentStageEffects(engine, ::loadMaterial)
        // Room lighting also keeps its upload buffers in uploadBuffers.
        roomLighting = StageRoomLighting.create(context, engine, uploadBuffers)
        scene.setIndirectLight(roomLighting.indirectLight)
        makeRoomLights()

        uiHelper.setOpaque(false)
        uiHelper.setRenderCallback(this)
        // Attached last, so any callback, including one fired during attachTo, finds the engine,
        // view and lights already in place.
        uiHelper.attachTo(texture)
    }

    private fun checkOwner() {
        // Both checks throw IllegalStateException; each public method and each surface callback
        // calls this first.
        check(Thread.currentThread() === owner) { "Filament stage called from another thread" }
        check(!closed) { "Filament stage is closed" }
    }

    internal fun loadMaterial(name: String): Material {
        // Reads the whole asset; a missing one throws IOException, which modelMaterials catches.
        val bytes = assets.open("materials/$name.filamat").use { it.readBytes() }
        val payload = direct(bytes.size)
        // flip sets position 0 and the limit to the byte count, so remaining() below equals the
        // file size; the buffer stays in uploadBuffers until the next flush.
        payload.put(bytes).flip()
        uploadBuffers += payload
        return Material.Builder().payload(payload, payload.remaining()).build(engine)
    }

    /**
     * Installs the fixed three-directional-light room. Intensities are divided by the
     * camera's exposure, scaled by 1.2.
     */
    private fun makeRoomLights() {
        // Example with aperture 16, shutter 1/125 s and sensitivity 100: 16 × 16 × 125 × 100 / 100
        // × 1.2 = 38400, so exposure is 1/38400, and the 0.92 light gets intensity 0.92 × 38400 ≈
        // 35328.
        val exposure = 1f / (
            camera.getAperture() * camera.getAperture() / camera.getShutterSpeed() * 100f /
                camera.getSensitivity() * 1.2f
            )
        // The first light, white and brightest, shines from +x, +y, +z; the second, bluish white,
        // from −x and −z; the third from −x and +z, all pointing at the origin.
        addRoomLight(exposure, 0xFFFFFF, 0.92f, 2.4f, 4.2f, 2.2f)
        addRoomLight(exposure, 0xE8EEF6, 0.38f, -2.2f, 1.4f, -1.6f)
        addRoomLight(exposure, 0xFFFFFF, 0.28f, -1.2f, 2.8f, 3.4f)
    }

    /** sRGB byte to linear light, matching the packed stage-light color convention. */
    private fun linearChannel(value: Int): Float {
        // Example: byte 232 gives 0.910, then (0.910 × 0.948 + 0.052)^2.4 ≈ 0.807; byte 10 gives
        // 0.039, which is below 0.04045 and takes the linear branch, 0.039 × 0.0774 ≈ 0.003.
        val channel = value / 255.0
        val linear = if (channel < 0.04045) channel * 0.0773993808
        else ((channel * 0.9478672986 + 0.0521327014).pow(2.4))
        return linear.toFloat()
    }

    /**
     * Adds one directional light shining from (x, y, z) toward the origin, with a packed
     * sRGB color.
     */
    private fun addRoomLight(
        exposure: Float,
        rgb: Int, intensity: Float, x: Float, y: Float, z: Float,
    ) {
        // (x, y, z) must not be all zero, since each component is divided by this length. Example:
        // (2.4, 4.2, 2.2) has length ≈ 5.31, giving direction ≈ (−0.45, −0.79, −0.41).
        val length = kotlin.math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
        val entity = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .direction(-x / length, -y / length, -z / length)
            .color(
                linearChannel((rgb shr 16) and 0xFF),
                linearChannel((rgb shr 8) and 0xFF),
                linearChannel(rgb and 0xFF),
            )
            .intensity(intensity / exposure)
            .build(engine, entity)
        // Added to the stage scene only, not to modelScene.
        scene.addEntity(entity)
        permanentLights += entity
    }

    /** Replaces all scene-owned GPU resources with [next], or only releases them when it is null. */
    fun replaceScene(next: StageScene?) {
        checkOwner()
        // Both kinds of content are released before anything new is built, so a null argument
        // simply leaves the renderer empty.
        releaseStageScene()
        releaseModel()
        // This local shadows the field, so the Filament scene is reached as this.scene below.
        val scene = next ?: return
        // releaseModel restores the stage scene only when a model was loaded, so this is set on
        // every path.
        view.setScene(this.scene)
        stageScene = scene
        sceneSegments = scene.segments
        meshShown = BooleanArray(scene.meshes.size)
        // Draws and shadows share the rank arrays; with 5 draws and 2 shadows, targetCount is 7
        // and shadow 1 uses slot 6.
        val targetCount = scene.draws.size + scene.shadows.size
        rankBounds = FloatArray(targetCount * StageBlendRank.BOUNDS)
        rankDepth = FloatArray(targetCount)
        rankOrder = IntArray(targetCount)
        rankEntities = IntArray(targetCount)
        rankSorted = IntArray(targetCount)
        rankFirst = IntArray(targetCount)
        rankTarget = IntArray(targetCount)
        seeThroughPart = BooleanArray(scene.draws.size)
        // Shadow bounds are written once here, as a zero-size box at the shadow's position; draw
        // bounds are rebuilt each frame in applyPose.
        scene.shadows.forEachIndexed { i, shadow ->
            val base = (scene.draws.size + i) * StageBlendRank.BOUNDS
            val corner = floatArrayOf(shadow.x, shadow.y, shadow.z)
            for (axis in 0 until 3) {
                rankBounds[base + axis] = corner[axis]
                rankBounds[base + 3 + axis] = corner[axis]
            }
        }

        // Meshes must exist before the draws, because makeDraw looks them up by draw.mesh.
        scene.meshes.forEachIndexed { i, mesh -> meshes += upload(mesh, scene.segments.skinned(i)) }
        scene.draws.forEach { draws += makeDraw(scene, it) }
        // One point light per scene light, created dark at the origin; applyPose sets its position
        // and intensity each frame.
        scene.lights.forEach { _ ->
            val entity = EntityManager.get().create()
            LightManager.Builder(LightManager.Type.POINT)
                .position(0f, 0f, 0f)
                .color(1f, 0.36f, 0.08f)
                .intensity(0f)
                .falloff(4f)
                .build(engine, entity)
            this.scene.addEntity(entity)
            effectLights += entity
        }
        // Runs after the scene meshes are uploaded, so the disk lands at the end of meshes.
        makeShadows(scene.shadows)
        // Both see-through materials are requested at scene load rather than at the first toggle,
        // and only when some draw is static and the scene's opacity maps to a see-through style.
        if (scene.staticDraws.any { it } &&
            SeeThroughStyle.opacityOf(scene.seeThroughOpacity) != null
        ) {
            effects.material(StageMaterialRole.SEE_THROUGH)
            effects.material(StageMaterialRole.SEE_THROUGH_TWO_SIDED)
        }
    }

    private fun upload(mesh: NativeViewportMesh, segments: StageMeshSegments? = null) =
        uploadStageMesh(engine, mesh, segments, uploadBuffers)

    private fun makeDraw(source: StageScene, draw: NativeViewportDraw): GpuDraw {
        // scene.materials is indexed by draw.material, so an out-of-range index throws here.
        val material = source.materials[draw.material]
        // An unknown kind yields a draw with no renderables and a null role, which the pose loop
        // and ranking skip.
        val kind = StageMaterialKind.of(material.kind) ?: return GpuDraw(mutableListOf(), emptyList(), null)
        // STANDARD, AFTERFIRE and HEAT draws share one material instance across all their
        // renderables; other roles return null here and get a fresh effect instance per
        // renderable.
        val sharedInstance = when (kind.role) {
            StageMaterialRole.STANDARD -> standard.createInstance().also { instance ->
                instance.setParameter(
                    "baseColor",
                    material.colorLinear[0],
                    material.colorLinear[1],
                    material.colorLinear[2],
                )
                instance.setParameter("metallic", material.metalness)
                instance.setParameter("roughness", material.roughness)
                instance.setDoubleSided(material.doubleSided)
            }
            StageMaterialRole.AFTERFIRE -> afterfire.createInstance().also {
                StageFlameLook.prepare(it, kind == StageMaterialKind.AFTERFIRE_INNER, newFlame)
            }
            StageMaterialRole.HEAT -> effects.createEffectInstance(kind, 0)
            else -> null
        }
        val mesh = meshes[draw.mesh]
        val renderables = mutableListOf<Int>()
        val instances = mutableListOf<MaterialInstance>()
        // maxOf keeps one renderable for a draw that isn't instanced. Example: instanceCount 4
        // builds 4 renderables, which hold 1 shared instance for STANDARD and 4 instances for a
        // per-renderable effect role; instanceCount 0 builds one.
        repeat(maxOf(1, draw.instanceCount)) { instance ->
            val materialInstance = sharedInstance
                ?: effects.createEffectInstance(kind, combustionCylinder(instance, draw.instanceCount))
            // Each distinct instance is listed only once, so destroyDraw frees a shared instance a
            // single time.
            if (sharedInstance == null || instances.isEmpty()) instances += materialInstance
            val entity = EntityManager.get().create()
            val builder = RenderableManager.Builder(1)
                .boundingBox(mesh.bounds)
                .material(0, materialInstance)
                .culling(draw.frustumCulled)
                .priority(kind.role.priority)
                .castShadows(false)
                .receiveShadows(false)
            // Effect renderables join the global blend order when built; applyBlendRanks then sets
            // their order.
            if (kind.role.effect) builder.globalBlendOrderEnabled(0, true)
            mesh.skin?.attach(builder)
            builder.geometry(
                0,
                RenderableManager.PrimitiveType.TRIANGLES,
                mesh.vertices,
                mesh.indices,
            )
            builder.build(engine, entity)
            scene.addEntity(entity)
            renderables += entity
        }
        return GpuDraw(renderables, instances, kind.role)
    }

    private fun makeShadows(source: List<StageShadow>) {
        // With no shadows no disk is uploaded, so meshes matches scene.meshes exactly.
        if (source.isEmpty()) return
        val disk = StageShadow.disk()
        val template = NativeViewportMesh(disk.size, 0)
        disk.copyInto(template.vertices)
        // Each vertex is eight floats, so a disk of 1152 floats gives 144 vertices.
        template.vertexCount = disk.size / 8
        // The bounds cover a flat unit disk on the ground plane, with x and z in [−1, 1] and a
        // small height so the box isn't empty; shadow.world() then places it.
        template.boundsMin[0] = -1f
        template.boundsMin[1] = 0f
        template.boundsMin[2] = -1f
        template.boundsMax[0] = 1f
        template.boundsMax[1] = 0.01f
        template.boundsMax[2] = 1f
        val mesh = upload(template).also { meshes += it }
        source.forEach { shadow ->
            val material = shadowInstances.getOrPut(shadow.opacity to shadow.frontOnly) {
                shadowMaterial.createInstance().apply {
                    setParameter("opacity", shadow.opacity)
                    setDoubleSided(!shadow.frontOnly)
                    // Front-only shadows are single-sided, with back faces culled; the others show
                    // from both sides.
                    setCullingMode(
                        if (shadow.frontOnly) Material.CullingMode.BACK
                        else Material.CullingMode.NONE,
                    )
                }
            }
            val entity = EntityManager.get().create()
            RenderableManager.Builder(1)
                .boundingBox(mesh.bounds)
                .geometry(
                    0,
                    RenderableManager.PrimitiveType.TRIANGLES,
                    mesh.vertices,
                    mesh.indices,
                )
                .material(0, material)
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
            // instances is left empty because the shared instance belongs to shadowInstances;
            // listing it here would destroy it once per shadow.
            shadows += GpuDraw(mutableListOf(entity), emptyList(), StageMaterialRole.CONTACT_SHADOW)
        }
    }

    /** Replaces retained stage resources with a model scene; false when its materials fail to load. */
    fun replaceModelScene(next: StageModelScene?): Boolean {
        checkOwner()
        // The stage scene is released even when material loading then fails, which leaves nothing
        // loaded and returns false.
        releaseStageScene()
        releaseModel()
        // null means unload only, which counts as success.
        val source = next ?: return true
        val materials = modelMaterials() ?: return false
        val renderer = StageModelRenderer(engine, modelScene, materials, shadowMaterial)
        renderer.upload(source)
        model = renderer
        val sourceEffects = source.effects
        // The effects renderer exists only for models that carry effect data; renderModel skips
        // effects when it is null.
        modelEffects = sourceEffects?.let {
            StageModelEffectsRenderer(
                engine = engine,
                scene = modelScene,
                effects = effects,
                afterfireMaterial = afterfire,
                data = it,
                meshes = source.meshes,
                materialCount = source.materials.size,
                cameraExposure = cameraExposure,
            )
        }
        // The view shows modelScene until releaseModel switches it back.
        view.setScene(modelScene)
        presentation.reset()
        return true
    }

    private fun modelMaterials(): Map<String, Material>? {
        modelMaterials?.let { return it }
        val loaded = mutableMapOf<String, Material>()
        // A failure part-way destroys the materials loaded so far and leaves the cache empty, so
        // the next call tries the whole set again.
        try {
            StageModelMaterials.ASSETS.forEach { loaded[it] = loadMaterial(it) }
        } catch (_: IOException) {
            loaded.values.forEach(engine::destroyMaterial)
            return null
        } catch (_: IllegalStateException) {
            loaded.values.forEach(engine::destroyMaterial)
            return null
        }
        modelMaterials = loaded
        return loaded
    }

    /**
     * Built on first use and kept after releaseModel, which only calls release(view); close
     * destroys it.
     */
    private fun studio(): StageStudioRig =
        studioRig ?: StageStudioRig(
            engine = engine,
            scene = modelScene,
            readAsset = { name ->
                try {
                    // A missing asset comes back as null instead of throwing.
                    assets.open(name).use { stream -> stream.readBytes() }
                } catch (_: IOException) {
                    null
                }
            },
            keep = uploadBuffers,
            cameraExposure = cameraExposure,
        ).also { studioRig = it }

    /** Renders one model frame; false when no frame was submitted. */
    fun renderModel(frame: StageModelFrame): Boolean {
        checkOwner()
        val rendered = model ?: return false
        val chain = swapChain ?: return false
        // Nothing is drawn until UiHelper reports that the surface is ready.
        if (!uiHelper.isReadyToRender) {
            return false
        }
        // When the studio rig reports a change, presentation tracking is reset, just as it is when
        // a new scene is loaded.
        if (studio().apply(frame.studio, frame.studioGeneration, view)) {
            presentation.reset()
        }
        // A pose the model can't apply skips the frame, but the studio changes above stay applied.
        if (!rendered.apply(frame.pose)) {
            return false
        }
        // Effect values are applied only when both the model and the frame carry effects.
        modelEffects?.let { effectsRenderer ->
            frame.effects?.let { values -> effectsRenderer.apply(values, frame.pose) }
        }
        applyCamera(frame.camera)
        // beginFrame returns false when Filament skips this frame; nothing is submitted and
        // presentation is left unchanged.
        if (renderer.beginFrame(chain, System.nanoTime())) {
            renderer.render(view)
            renderer.endFrame()
            // Marks a submitted frame so presented() can poll its fence.
            presentation.submitted()
            return true
        }
        return false
    }

    private fun releaseModel() {
        // Does nothing when no model is loaded, so every replace path can call it safely.
        model?.let { rendered ->
            presentation.reset()
            modelEffects?.release()
            modelEffects = null
            rendered.release()
            model = null
            view.setScene(scene)
            // The rig is released from the view but kept for reuse by the next model.
            studioRig?.release(view)
            // modelMaterials stay loaded until close().
        }
    }

    /** Renders one scene/pose pair to the current surface; false when no frame was submitted. */
    fun render(frame: StageFrame): Boolean {
        checkOwner()
        val scene = stageScene ?: return false
        val chain = swapChain ?: return false
        if (!uiHelper.isReadyToRender) {
            return false
        }
        // See-through goes before the pose, because ranked(), which applyPose calls, depends on
        // seeThroughActive.
        applySeeThrough(scene, frame.seeThrough)
        // A pose whose arrays don't match the scene skips the frame.
        if (!applyPose(
                scene,
                frame.pose,
                frame.effects,
                frame.reducedMotion,
                frame.afterfireSeeds,
            )) {
            return false
        }
        applyCamera(frame.camera)
        // Runs after the pose and the camera: ranking uses the shown flags and bounds from
        // applyPose plus the new eye and target.
        applyBlendRanks(frame.camera)
        if (renderer.beginFrame(chain, System.nanoTime())) {
            renderer.render(view)
            renderer.endFrame()
            presentation.submitted()
            return true
        }
        return false
    }

    /** Polls the latest submitted GPU frame without blocking a render worker. */
    fun presented(): Boolean {
        checkOwner()
        // Never blocks, since the fence query uses a zero timeout.
        return presentation.poll()
    }

    private fun applyPose(
        scene: StageScene,
        pose: NativeViewportPose,
        effectValues: StageEffectValues?,
        reducedMotion: Boolean = false,
        afterfireSeeds: FloatArray? = null,
    ): Boolean {
        // Every per-draw array must match the scene. Example: 3 draws and 2 effect lights need 48
        // world-matrix floats, 3 entries each in visible, afterfireTime and afterfireOpacity, 6
        // light positions and 2 intensities; any mismatch rejects the pose before anything
        // changes.
        if (pose.worldMatrices.size != scene.draws.size * 16 ||
            pose.visible.size != scene.draws.size ||
            pose.afterfireTime.size != scene.draws.size ||
            pose.afterfireOpacity.size != scene.draws.size ||
            pose.lightPositions.size != effectLights.size * 3 ||
            pose.lightIntensities.size != effectLights.size
        ) {
            return false
        }
        // Runs first so that meshShown is current for the visibility gate below.
        applySegments(pose.segmentTransforms)
        val transforms = engine.transformManager
        val visibility = engine.renderableManager
        // Effect values count only when they fit both the draw count and the total instance count
        // across all draws.
        val effectsValid = effectValues != null && effectValues.fits(
            scene.draws.size,
            scene.draws.sumOf { it.instanceCount },
        )
        scene.draws.forEachIndexed { draw, nativeDraw ->
            val gpu = draws[draw]
            val role = gpu.role
            // A draw shows when the gate passes and the segment palette allows its mesh; a mesh
            // index outside meshShown counts as allowed.
            var shown =
                StageDrawGate.shown(
                    role,
                    StagePoseMath.visible(draw, pose),
                    effectsValid,
                    nativeDraw.instanceCount,
                ) &&
                    (nativeDraw.mesh !in meshShown.indices || meshShown[nativeDraw.mesh])
            // gpu.shown keeps the gate result; effects.apply below can still hide individual
            // renderables without changing it.
            gpu.shown = shown
            // Bounds are rebuilt only for draws that are shown and ranked; the others keep stale
            // bounds, which applyBlendRanks never reads because it requires shown.
            val dynamic = shown && ranked(gpu, draw)
            val base = draw * StageBlendRank.BOUNDS
            if (dynamic) {
                // Reset here so that include below can grow the bounds renderable by renderable.
                StageBlendRank.clear(rankBounds, base)
            }
            // Effect parameters are written only for shown effect draws.
            val values = if (shown && role != null && role.effect) effectValues else null
            gpu.entities.forEachIndexed { gpuInstance, entity ->
                val packed = if (nativeDraw.instanceCount > 0)
                    StagePoseMath.writeInstance(draw, gpuInstance, nativeDraw, pose, transform)
                else
                    StagePoseMath.copyWorld(draw, pose, transform)
                // A matrix that can't be packed rejects the whole pose, although draws earlier in
                // the loop have already been updated.
                if (!packed) return false
                transforms.setTransform(transforms.getInstance(entity), transform)
                // Roles with one instance per renderable get values for each renderable;
                // shared-instance roles get them only for renderable 0, and later renderables
                // reuse the shown result of that call. Example: a per-instance draw with
                // instanceOffset 8 passes 8, 9, 10 for its three renderables.
                if (values != null && role != null && (role.perInstance || gpuInstance == 0)) {
                    val packedInstance = if (role.perInstance) gpuInstance else 0
                    shown = effects.apply(
                        role,
                        gpu.instances[packedInstance],
                        values,
                        gpuInstance + nativeDraw.instanceOffset,
                        draw,
                    )
                }
                // The layer bit with value 1 is set when shown and cleared otherwise; a hidden
                // renderable still gets its new transform.
                visibility.setLayerMask(visibility.getInstance(entity), 1, if (shown) 1 else 0)
                if (dynamic) {
                    // Each renderable's transformed mesh box widens the draw's bounds.
                    val surface = meshes[nativeDraw.mesh].bounds
                    StageBlendRank.include(
                        rankBounds,
                        base,
                        transform,
                        surface.center,
                        surface.halfExtent,
                    )
                }
            }
            // Every material instance of an afterfire draw gets that draw's time and opacity from
            // the pose.
            if (gpu.role == StageMaterialRole.AFTERFIRE) {
                val localTime = pose.afterfireTime[draw]
                val opacity = pose.afterfireOpacity[draw]
                gpu.instances.forEach { material ->
                    StageFlameLook.apply(
                        material,
                        localTime,
                        opacity,
                        StageFlameValues.legacySeed(afterfireSeeds, nativeDraw.afterfireJet),
                        StageFlameValues.legacyCalm(reducedMotion),
                        StageFlameValues.legacyImpulse(reducedMotion, localTime, opacity),
                        newFlame,
                    )
                }
            }
        }
        val lights = engine.lightManager
        effectLights.forEachIndexed { index, entity ->
            val lightOffset = index * 3
            val light = lights.getInstance(entity)
            lights.setPosition(
                light,
                pose.lightPositions[lightOffset],
                pose.lightPositions[lightOffset + 1],
                pose.lightPositions[lightOffset + 2],
            )
            lights.setIntensity(light, pose.lightIntensities[index])
        }
        return true
    }

    /**
     * Records which meshes may be shown for this palette and uploads the palette to each
     * skinned mesh; a skinned mesh is shown only when its skin update succeeds.
     */
    private fun applySegments(palette: FloatArray) {
        // The shadow disk isn't checked here because it sits past the end of meshShown.
        for (mesh in meshShown.indices) {
            var shown = StagePoseMath.segmentsShown(sceneSegments, mesh, palette)
            if (shown && sceneSegments.skinned(mesh) != null) {
                // A skinned mesh with no skin, or whose update fails, stays hidden for this pose.
                shown = meshes[mesh].skin?.update(engine, palette) == true
            }
            meshShown[mesh] = shown
        }
    }

    /**
     * Applies a change of the see-through flag: each planned part switches between its
     * shared see-through copy and its own material instance. Turning see-through off also
     * drops the blend ranks it gave to render-order-0 draws and shadows.
     */
    private fun applySeeThrough(scene: StageScene, on: Boolean) {
        // With an unchanged flag there is nothing to do, so the plan is built only on toggles.
        if (on == seeThroughOn) return
        seeThroughOn = on
        if (!on && seeThroughActive) {
            // Only render-order-0 draws and shadows lose their ranks here; draws of other render
            // orders keep theirs.
            draws.forEach { if (it.role?.renderOrder == 0) unrank(it) }
            shadows.forEach(::unrank)
        }
        seeThroughActive = false
        // When the scene's opacity maps to no see-through style, see-through stays inactive even
        // while the flag is on.
        val opacity = SeeThroughStyle.opacityOf(scene.seeThroughOpacity) ?: return
        val plan = SeeThroughPlan(scene.draws.mapIndexed { i, nativeDraw ->
            SeeThroughDraw(
                role = draws[i].role,
                material = nativeDraw.material,
                static = scene.staticDraws.getOrElse(i) { false },
                doubleSided = scene.materials[nativeDraw.material].doubleSided,
                entities = draws[i].entities.size,
                triangles = meshes[nativeDraw.mesh].indexCount / 3L,
            )
        })
        seeThroughActive = on && plan.parts.isNotEmpty()
        val renderables = engine.renderableManager
        plan.parts.forEach { part ->
            seeThroughPart[part] = on
            val gpu = draws[part]
            val material = scene.draws[part].material
            // Each copy is created once per material index and reused on later toggles until the
            // scene is released.
            val instance = if (on) seeThroughCopies.getOrPut(material) {
                effects.createSeeThroughInstance(
                    plan.copyRole(part),
                    scene.materials[material],
                    opacity,
                )
            } else {
                // single() needs exactly one instance, which holds for shared-instance draws; the
                // part gets its own instance back.
                gpu.instances.single()
            }
            gpu.entities.forEach { entity ->
                renderables.setMaterialInstanceAt(
                    renderables.getInstance(entity),
                    0,
                    instance,
                )
            }
        }
    }

    /**
     * Whether a draw takes part in camera-distance blend ranking: effects always, and
     * afterfire and see-through parts while see-through is active.
     */
    private fun ranked(target: GpuDraw, index: Int): Boolean {
        // Draws with no role are never ranked.
        val role = target.role ?: return false
        return role.effect || (seeThroughActive &&
            (role == StageMaterialRole.AFTERFIRE || seeThroughPart[index]))
    }

    /**
     * Re-ranks every shown blend participant of each render order by distance to the
     * current camera, every frame. Ranks are capped at 32767 in [giveRank].
     */
    private fun applyBlendRanks(camera: NativeViewportCamera) {
        val scene = stageScene ?: return
        // Each render order from 0 to MAX_RENDER_ORDER is ranked on its own; order 0 is ranked
        // only while see-through is active.
        repeat(StageRenderOrder.MAX_RENDER_ORDER + 1) { order ->
            if (order == 0 && !seeThroughActive) return@repeat
            var count = 0
            draws.forEachIndexed { draw, target ->
                if (target.shown && target.role?.renderOrder == order && ranked(target, draw)) {
                    rankTarget[count] = draw
                    rankOrder[count] = StageBlendRank.drawOrder(
                        draw,
                        draws.size,
                        scene.shadows.size,
                        target.role == StageMaterialRole.AFTERFIRE,
                    )
                    rankEntities[count] = target.entities.size
                    rankDepth[count] = StageBlendRank.depth(
                        rankBounds,
                        draw * StageBlendRank.BOUNDS,
                        camera.eye,
                        camera.target,
                    )
                    count++
                }
            }
            // Shadows are ranked together with render order 0.
            if (order == 0) scene.shadows.forEachIndexed { shadow, _ ->
                rankTarget[count] = scene.draws.size + shadow
                rankOrder[count] = StageBlendRank.shadowOrder(shadow, draws.size, scene.shadows[shadow].frontOnly)
                rankEntities[count] = 1
                rankDepth[count] = StageBlendRank.depth(
                    rankBounds,
                    (scene.draws.size + shadow) * StageBlendRank.BOUNDS,
                    camera.eye,
                    camera.target,
                )
                count++
            }
            if (count == 0) return@repeat
            // rank fills rankFirst with the first rank of each target's run, and a target's
            // renderables take consecutive ranks. Example: a target with 3 renderables and
            // rankFirst 10 gets ranks 10, 11 and 12.
            StageBlendRank.rank(count, rankDepth, rankOrder, rankEntities, rankSorted, rankFirst)
            for (s in 0 until count) {
                // Targets at or past draws.size are shadows.
                val rankedDraw = if (rankTarget[s] >= draws.size) shadows[rankTarget[s] - draws.size] else draws[rankTarget[s]]
                var instance = 0
                rankedDraw.entities.forEach { entity ->
                    giveRank(rankedDraw, instance, entity, rankFirst[s] + instance)
                    instance++
                }
            }
        }
    }

    private fun giveRank(target: GpuDraw, instance: Int, entity: Int, rank: Int) {
        val value = rank.coerceAtMost(StageBlendRank.MAX_RANK)
        // An unchanged rank skips the engine calls entirely.
        if (target.ranks[instance] == value) return
        val renderables = engine.renderableManager
        val renderable = renderables.getInstance(entity)
        // A renderable that holds no rank yet joins the global blend order first.
        if (target.ranks[instance] < 0) {
            renderables.setGlobalBlendOrderEnabledAt(renderable, 0, true)
        }
        renderables.setBlendOrderAt(renderable, 0, value)
        target.ranks[instance] = value
    }

    private fun unrank(target: GpuDraw) {
        val renderables = engine.renderableManager
        target.entities.forEachIndexed { instance, entity ->
            if (target.ranks[instance] >= 0) {
                val renderable = renderables.getInstance(entity)
                renderables.setGlobalBlendOrderEnabledAt(renderable, 0, false)
                renderables.setBlendOrderAt(renderable, 0, 0)
                target.ranks[instance] = -1
            }
        }
    }

    private fun applyCamera(source: NativeViewportCamera) {
        camera.lookAt(
            source.eye[0].toDouble(),
            source.eye[1].toDouble(),
            source.eye[2].toDouble(),
            source.target[0].toDouble(),
            source.target[1].toDouble(),
            source.target[2].toDouble(),
            source.up[0].toDouble(),
            source.up[1].toDouble(),
            source.up[2].toDouble(),
        )
        // left, right, bottom and top bound the frustum at the near plane.
        camera.setProjection(
            Camera.Projection.PERSPECTIVE,
            source.left.toDouble(),
            source.right.toDouble(),
            source.bottom.toDouble(),
            source.top.toDouble(),
            source.nearPlane.toDouble(),
            source.far.toDouble(),
        )
    }

    override fun onNativeWindowChanged(surface: Surface) {
        checkOwner()
        // Presentation tracking is reset, and the old swap chain is destroyed before one is
        // created for the new surface.
        presentation.reset()
        swapChain?.let(engine::destroySwapChain)
        swapChain = engine.createSwapChain(surface, uiHelper.swapChainFlags)
        // Asks the owner to draw a frame into the new surface.
        requestDraw()
    }

    override fun onDetachedFromSurface() {
        checkOwner()
        presentation.reset()
        swapChain?.let {
            engine.destroySwapChain(it)
            // Waits for the engine to finish with the destroyed swap chain before the callback
            // returns.
            engine.flushAndWait()
            swapChain = null
        }
    }

    override fun onResized(width: Int, height: Int) {
        checkOwner()
        // Widths or heights of 0 or 1 are ignored, and the viewport stays as it was.
        if (width <= 1 || height <= 1) {
            return
        }
        // Waits for in-flight work before the viewport changes.
        engine.flushAndWait()
        view.setViewport(Viewport(0, 0, width, height))
        requestDraw()
    }

    private fun releaseStageScene() {
        presentation.reset()
        // Shadow entities go before their shared instances in shadowInstances, because the
        // renderables still reference those instances.
        shadows.forEach(::destroyDraw)
        shadows.clear()
        shadowInstances.values.forEach(engine::destroyMaterialInstance)
        shadowInstances.clear()
        // Draw entities go before the see-through copies, which may still be bound to them.
        draws.forEach(::destroyDraw)
        draws.clear()
        // See-through copies belong to the released scene.
        seeThroughCopies.values.forEach(engine::destroyMaterialInstance)
        seeThroughCopies.clear()
        seeThroughOn = false
        seeThroughActive = false
        effectLights.forEach(::destroyEntity)
        effectLights.clear()
        meshes.forEach { mesh ->
            engine.destroyIndexBuffer(mesh.indices)
            engine.destroyVertexBuffer(mesh.vertices)
            // Skins are destroyed together with their mesh buffers.
            mesh.skin?.destroy(engine)
        }
        meshes.clear()
        sceneSegments = StageSceneSegments.NONE
        meshShown = BooleanArray(0)
        engine.flushAndWait()
        // Uploads have finished after the flush, so their host buffers can be dropped.
        uploadBuffers.clear()
        stageScene = null
    }

    private fun destroyDraw(draw: GpuDraw) {
        // Only instances the draw owns are listed, so shared shadow instances and see-through
        // copies are not destroyed here.
        draw.entities.forEach(::destroyEntity)
        draw.instances.forEach(engine::destroyMaterialInstance)
    }

    private fun destroyEntity(entity: Int) {
        // The entity leaves the scene and loses its components, and only then is its id returned
        // to the EntityManager.
        scene.remove(entity)
        engine.destroyEntity(entity)
        EntityManager.get().destroy(entity)
    }

    /** Destroys all Filament objects; later calls do nothing. */
    override fun close() {
        // The closed check comes before checkOwner, so a repeated close does nothing on any
        // thread.
        if (closed) return
        checkOwner()
        // Detached, with the callback cleared, before teardown, so no surface callback reaches a
        // half-destroyed renderer.
        uiHelper.detach()
        uiHelper.setRenderCallback(null)
        // Renderables and instances go first, before the materials, view, scenes and engine they
        // depend on.
        releaseStageScene()
        releaseModel()
        studioRig?.close(view)
        studioRig = null
        permanentLights.forEach(::destroyEntity)
        permanentLights.clear()
        scene.setIndirectLight(null)
        // Only after the scene no longer uses the indirect light.
        roomLighting.close(engine)
        // The camera and scene are unset from the view before their objects are destroyed.
        view.setCamera(null)
        view.setScene(null)
        engine.destroyCameraComponent(cameraEntity)
        EntityManager.get().destroy(cameraEntity)
        effects.close()
        // Materials are destroyed only after effects.close and the scene releases above.
        modelMaterials?.values?.forEach(engine::destroyMaterial)
        modelMaterials = null
        engine.destroyMaterial(shadowMaterial)
        engine.destroyMaterial(afterfire)
        engine.destroyMaterial(standard)
        engine.destroyView(view)
        engine.destroyScene(modelScene)
        engine.destroyScene(scene)
        engine.destroyRenderer(renderer)
        // The engine goes last, and closed is set only after every destroy call has returned.
        engine.destroy()
        closed = true
    }

    /**
     * Renderables built for one scene draw or one shadow, with the material instances this draw
     * owns and its role; a null role marks an unknown material kind.
     */
    private class GpuDraw(
        val entities: List<Int>,
        val instances: List<MaterialInstance>,
        val role: StageMaterialRole?,
    ) {
        /** The renderables' current global blend ranks, -1 when not global. */
        val ranks = IntArray(entities.size) { -1 }
        /** Whether the last applied pose showed this draw. */
        var shown = false
    }

}
