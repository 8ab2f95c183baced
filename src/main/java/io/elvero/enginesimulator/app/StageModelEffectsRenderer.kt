/*
 * Drives the Filament renderables and point lights for one model's effects: per-cylinder
 * combustion layers, per-outlet afterfire jets, and heat overlays that are built the first time a
 * mesh draws hot. The constructor uploads the combustion geometry and the jet geometry. After
 * that, apply is called with the current state and pose, and it updates transforms, material
 * parameters and visibility. Visibility always goes through layer-mask bit 1, and a cached shown
 * flag means the mask is written only when the state changes. Every CPU buffer behind an upload
 * goes into keep, and release destroys all GPU objects and flushes the engine before dropping
 * those buffers.
 */
package io.elvero.enginesimulator.app

import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.RenderableManager.PrimitiveType
import com.google.android.filament.Scene
import io.elvero.enginesimulator.core.NativeViewportMesh
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs

/** Owner of model-bound GPU effects for one loaded model. */
internal class StageModelEffectsRenderer(
  private val engine: Engine,
  private val scene: Scene,
  private val effects: FilamentStageEffects,
  private val afterfireMaterial: Material,
  private val data: StageModelEffectsData,
  private val meshes: List<StageModelMesh>,
  private val materialCount: Int,
  private val cameraExposure: Float,
) {
  /**
   * One uploaded mesh shared by several renderables, where entities, instances and shown are all
   * indexed by the same slot number.
   */
  private class Layer(
    val gpu: StageGpuMesh,
    val role: StageMaterialRole,
    val entities: IntArray,
    val instances: Array<MaterialInstance>,
    var shown: BooleanArray,
  )

  /**
   * used records whether the overlay was matched to a draw in the current applyHeat pass, and
   * shown mirrors the layer-mask bit it currently has.
   */
  private class Overlay(
    val gpu: StageGpuMesh,
    val entity: Int,
    val instance: MaterialInstance,
    var shown: Boolean = false,
    var used: Boolean = false,
  )

  // CPU buffers behind uploaded meshes, held until release().
  private val keep = ArrayList<ByteBuffer>()
  private val layers = ArrayList<Layer>()
  /**
   * Keyed by node * meshes.size + mesh, so with 5 meshes, node 2 and mesh 3 give key 13. The key
   * is unique per pair only because applyHeat rejects mesh indices outside meshes.
   */
  private val overlays = HashMap<Long, Overlay>()
  /**
   * jetOuter, jetInner and jetLights are indexed by outlet and stay 0 until makeJets fills them.
   * release skips any entry that is still 0.
   */
  private val jetOuter = IntArray(data.outletCount)
  private val jetInner = IntArray(data.outletCount)
  /**
   * Holds the outer then the inner instance for each outlet, so outlet i uses indices 2i and 2i+1,
   * which applyAfterfire relies on.
   */
  private val jetInstances = ArrayList<MaterialInstance>()
  private val jetLights = IntArray(data.outletCount)
  private val jetShown = BooleanArray(data.outletCount)
  /**
   * Heat role per material index, read once so the per-draw checks in applyHeat are plain array
   * lookups.
   */
  private val heatRoles = IntArray(materialCount) { data.heatRole(it) }
  /**
   * transform, frameWorld, local, world and direction are scratch arrays shared by every apply
   * call, so apply and its helpers must not run concurrently.
   */
  private val transform = FloatArray(16)
  private val frameWorld = DoubleArray(16)
  private val local = DoubleArray(16)
  private val world = DoubleArray(16)
  private val direction = FloatArray(3)
  private val newFlame = StageFlameLook.supports(afterfireMaterial)
  private var flame: StageGpuMesh? = null

  init {
    // Each combustion layer gets two slots per cylinder.
    val count = data.cylinders.size
    if (count > 0) {
      val burst = StageCombustion(data)
      // With 4 cylinders this gives 8 slots, and addLayer maps slots 4 to 7 back to cylinders 0 to
      // 3 through the modulo.
      val pairs = count * 2
      addLayer(
        StageEffectGeometry.combustionColumn(),
        StageMaterialKind.COMBUSTION_COLUMN,
        pairs,
      )
      addLayer(
        StageEffectGeometry.crownDisc(burst.discRatio, 24),
        StageMaterialKind.COMBUSTION_CROWN_DISC,
        pairs,
      )
      addLayer(
        StageEffectGeometry.crownBand(12, 0.0, PI * 2.0),
        StageMaterialKind.COMBUSTION_CROWN_BAND,
        pairs,
      )
      addLayer(
        StageEffectGeometry.combustionHalo(),
        StageMaterialKind.COMBUSTION_HALO,
        pairs,
      )
    }
    if (data.outletCount > 0) makeJets()
  }

  /**
   * Interleaves the mesh into 8 floats per vertex: position at 0 to 2, normal at 3 to 5 and uv at
   * 6 to 7. A mesh without indices gets an empty index array. bounds() supplies min in its first
   * three values and max in the next three.
   */
  private fun upload(mesh: StageEffectMesh): StageGpuMesh {
    val vertex = NativeViewportMesh(mesh.vertexCount * 8, mesh.indices?.size ?: 0)
    for (index in 0 until mesh.vertexCount) {
      for (component in 0..2) {
        vertex.vertices[index * 8 + component] = mesh.positions[index * 3 + component]
        vertex.vertices[index * 8 + 3 + component] = mesh.normals[index * 3 + component]
      }
      vertex.vertices[index * 8 + 6] = mesh.uvs[index * 2]
      vertex.vertices[index * 8 + 7] = mesh.uvs[index * 2 + 1]
    }
    mesh.indices?.copyInto(vertex.indices)
    vertex.vertexCount = mesh.vertexCount
    val bounds = mesh.bounds()
    bounds.copyInto(vertex.boundsMin, 0, 0, 3)
    bounds.copyInto(vertex.boundsMax, 0, 3, 6)
    return uploadStageMesh(engine, vertex, null, keep)
  }

  /**
   * Every renderable starts with layer bit 1 cleared, so it is hidden. This matches the false
   * shown flags that the callers start with. Culling is off, so gpu.bounds never hides an effect
   * whose transform moves it outside those bounds.
   */
  private fun renderable(gpu: StageGpuMesh, instance: MaterialInstance, priority: Int): Int {
    val entity = EntityManager.get().create()
    RenderableManager.Builder(1)
      .boundingBox(gpu.bounds)
      .material(0, instance)
      .culling(false)
      .priority(priority)
      .castShadows(false)
      .receiveShadows(false)
      .geometry(0, PrimitiveType.TRIANGLES, gpu.vertices, gpu.indices)
      .build(engine, entity)
    engine.renderableManager.setLayerMask(engine.renderableManager.getInstance(entity), 1, 0)
    scene.addEntity(entity)
    return entity
  }

  private fun addLayer(mesh: StageEffectMesh, kind: StageMaterialKind, count: Int) {
    val gpu = upload(mesh)
    // Slot i draws cylinder i modulo the cylinder count.
    val cylinderCount = data.cylinders.size
    // cylinderCount is never zero here, because init calls addLayer only when the model has
    // cylinders.
    val instances = Array(count) { effects.createEffectInstance(kind, it % cylinderCount) }
    val drawn = IntArray(count) { renderable(gpu, instances[it], kind.role.priority) }
    layers += Layer(gpu, kind.role, drawn, instances, BooleanArray(count))
  }

  /**
   * One flame mesh is shared by all jets. Each outlet gets an outer instance, an inner instance
   * and a point light that starts at zero intensity, so nothing shows before the first apply.
   */
  private fun makeJets() {
    val gpu = upload(StageEffectGeometry.afterfireFlame())
    flame = gpu
    val color = StageAfterfire.LIGHT_COLOR_LINEAR
    for (index in 0 until data.outletCount) {
      val outer = afterfireMaterial.createInstance().also { StageFlameLook.prepare(it, false, newFlame) }
      val inner = afterfireMaterial.createInstance().also { StageFlameLook.prepare(it, true, newFlame) }
      jetInstances += outer
      jetInstances += inner
      jetOuter[index] = renderable(gpu, outer, StageMaterialRole.AFTERFIRE.priority)
      jetInner[index] = renderable(gpu, inner, StageMaterialRole.AFTERFIRE.priority)
      val light = EntityManager.get().create()
      LightManager.Builder(LightManager.Type.POINT)
        .position(0.0f, 0.0f, 0.0f)
        .color(color[0], color[1], color[2])
        .intensityCandela(0.0f)
        .falloff(1.5f)
        .castShadows(false)
        .build(engine, light)
      scene.addEntity(light)
      jetLights[index] = light
    }
  }

  /**
   * When the state is not driven, combustion and afterfire receive null and hide all their slots.
   * Heat is still applied.
   */
  fun apply(state: StageModelEffectsState, pose: StageModelPose) {
    val driven = state.driven
    applyCombustion(state.combustion.takeIf { driven }, pose)
    applyHeat(state.heat, pose)
    applyAfterfire(state.afterfire.takeIf { driven }, pose)
  }

  // Visibility is toggled through layer bit 1.
  private fun setShown(entity: Int, shown: Boolean) {
    // The mask argument 1 selects bit 1, and the value either sets it or clears it.
    engine.renderableManager.setLayerMask(
      engine.renderableManager.getInstance(entity),
      1,
      if (shown) 1 else 0,
    )
  }

  /**
   * If effect is null or the frame node lies outside nodeWorld, every slot gets intensity 0 and
   * ends up hidden.
   */
  private fun applyCombustion(effect: StageCombustion?, pose: StageModelPose) {
    if (layers.isEmpty()) return
    // Combustion effects are placed relative to the frame node's world transform.
    val frameBase = data.frameNode * 16
    // frameNode 3 needs at least 64 floats in nodeWorld, because its matrix occupies floats 48 to
    // 63.
    val frameReady = effect != null && frameBase + 16 <= pose.nodeWorld.size
    if (frameReady) StageEffectMath.widen(pose.nodeWorld, frameBase, frameWorld)
    val manager = engine.transformManager
    for (layer in layers) for (slot in layer.entities.indices) {
      val intensity = if (frameReady) when (layer.role) {
        StageMaterialRole.COMBUSTION_COLUMN ->
          if (effect!!.columnVisible) effect.columnIntensity[slot] else 0f
        StageMaterialRole.COMBUSTION_CROWN ->
          if (effect!!.crownVisible) effect.crownIntensity[slot] else 0f
        else -> if (effect!!.haloVisible) effect.haloIntensity[slot] else 0f
      } else 0f
      // Hidden slots skip the transform and parameter updates, so they keep their last values
      // until they show again.
      val shown = intensity > StageEffectParams.CUT
      if (shown) {
        val source = when (layer.role) {
          StageMaterialRole.COMBUSTION_COLUMN -> effect!!.columnLocal
          StageMaterialRole.COMBUSTION_CROWN -> effect!!.crownLocal
          else -> effect!!.haloLocal
        }
        // Each local array stores one 16-value matrix per slot, with slot s starting at s * 16.
        source.copyInto(local, 0, slot * 16, slot * 16 + 16)
        // world = frameWorld × local, computed in doubles and narrowed to floats for Filament.
        StageEffectMath.multiply(frameWorld, local, world)
        for (index in 0 until 16) transform[index] = world[index].toFloat()
        manager.setTransform(manager.getInstance(layer.entities[slot]), transform)
        val instance = layer.instances[slot]
        when (layer.role) {
          StageMaterialRole.COMBUSTION_COLUMN -> {
            instance.setParameter("intensity", intensity)
            instance.setParameter("temp", effect!!.columnTemp[slot])
            instance.setParameter("bias", effect.columnBias[slot])
            instance.setParameter("phase", effect.columnPhase[slot])
            instance.setParameter("time", effect.time.toFloat())
          }
          StageMaterialRole.COMBUSTION_CROWN -> instance.setParameter("intensity", intensity)
          else -> {
            instance.setParameter("intensity", intensity)
            instance.setParameter("kernel", effect!!.haloKernel[slot])
          }
        }
      }
      // The layer mask is written only on a change, so steady frames cost no renderable-manager
      // calls for visibility.
      if (shown != layer.shown[slot]) {
        setShown(layer.entities[slot], shown)
        layer.shown[slot] = shown
      }
    }
  }

  private fun applyHeat(heat: Double?, pose: StageModelPose) {
    // Every overlay is marked unused first. Any overlay that no draw matches this pass ends up
    // hidden in the loop below, as do all overlays when heat is null or its glow is at or under
    // VISIBLE_GLOW.
    for (overlay in overlays.values) overlay.used = false
    if (heat != null && StageHeat.glow(heat) > StageHeat.VISIBLE_GLOW) {
      val value = heat.toFloat()
      val draws = pose.drawCount
      // One overlay per node/mesh pair, created the first time it is drawn hot.
      val manager = engine.transformManager
      for (draw in 0 until draws) {
        // Each draw record is DRAW_INTS ints wide: node at offset 0, mesh at 1, material at 2.
        // Only records whose offset 6 is zero get an overlay.
        val base = draw * StageModelAbi.DRAW_INTS
        if (base + StageModelAbi.DRAW_INTS > pose.draws.size) break
        val node = pose.draws[base]
        val mesh = pose.draws[base + 1]
        val material = pose.draws[base + 2]
        if (material < 0 || material >= heatRoles.size || heatRoles[material] == StageModelAbi.HEAT_ROLE_NONE) continue
        if (pose.draws[base + 6] != 0 || mesh < 0 || mesh >= meshes.size) continue
        if ((node + 1) * 16 > pose.nodeWorld.size) continue
        val key = node.toLong() * meshes.size + mesh
        val overlay = overlays[key]
          ?: (makeOverlay(node, mesh, pose) ?: continue).also { overlays[key] = it }
        // Repeated draws of the same node and mesh in one pass update the overlay only once.
        if (overlay.used) continue
        overlay.used = true
        // The overlay takes the node's world matrix unchanged. Its vertices are the source mesh's
        // own, so they sit in that node's space.
        pose.nodeWorld.copyInto(transform, 0, node * 16, node * 16 + 16)
        manager.setTransform(manager.getInstance(overlay.entity), transform)
        overlay.instance.setParameter("heat", value)
      }
    }
    for (overlay in overlays.values) {
      if (overlay.used != overlay.shown) {
        setShown(overlay.entity, overlay.used)
        overlay.shown = overlay.used
      }
    }
  }

  // Builds the heat overlay for one node/mesh pair from the current pose.
  private fun makeOverlay(node: Int, mesh: Int, pose: StageModelPose): Overlay? {
    val source = meshes[mesh]
    if (!StageModelBuffers.verticesValid(source)) return null
    // duplicate keeps the source buffer's position untouched. The read assumes 8 floats per source
    // vertex, matching the copy of offsets 0 to 5 below.
    val buffer = source.vertices.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
    val positions = FloatArray(source.vertexCount * 8).also { buffer.get(it, 0, it.size) }
    // A null here means no root-space positions are available, so no overlay is built.
    val root = StageHeat.meshToRoot(positions, source.vertexCount, pose.nodeWorld, node) ?: return null
    val material = meshMaterials(node, mesh, pose)
    // The pair counts as turbine if any draw of it uses a turbine-role material. Out-of-range
    // materials count as role 0, and the matching missing axes or ports abort the build.
    val heat = if (material.any { heatRoles.getOrElse(it) { 0 } == StageModelAbi.HEAT_ROLE_TURBINE }) {
      StageHeat.frameToRoot(data.turboAxes, pose.nodeWorld, data.frameNode)?.let {
        StageHeat.turbineWeights(root, it)
      } ?: return null
    } else {
      StageHeat.frameToRoot(data.ports, pose.nodeWorld, data.frameNode)?.let {
        StageHeat.exhaustWeights(root, it)
      } ?: return null
    }
    val vertex = NativeViewportMesh(
      source.vertexCount * 8,
      if (source.indices != null) source.indexCount else 0,
    )
    for (index in 0 until source.vertexCount) {
      for (component in 0 until 6) {
        vertex.vertices[index * 8 + component] = positions[index * 8 + component]
      }
      // Offset 6, where the uv would normally go, carries the per-vertex heat weight instead, and
      // offset 7 is zeroed.
      vertex.vertices[index * 8 + 6] = heat[index]
      vertex.vertices[index * 8 + 7] = 0f
    }
    source.indices?.let {
      it.duplicate().order(ByteOrder.nativeOrder()).asIntBuffer().get(vertex.indices, 0, source.indexCount)
    }
    // Reject meshes whose indices point outside the vertex range.
    if (source.indices != null && vertex.indices.any { it < 0 || it >= source.vertexCount }) return null
    vertex.vertexCount = source.vertexCount
    source.boundsMin.copyInto(vertex.boundsMin)
    source.boundsMax.copyInto(vertex.boundsMax)
    val gpu = uploadStageMesh(engine, vertex, null, keep)
    val kind = if (material.any { heatRoles.getOrElse(it) { 0 } == StageModelAbi.HEAT_ROLE_TURBINE }) {
      StageMaterialKind.HEAT_TURBINE
    } else {
      StageMaterialKind.HEAT
    }
    // Heat instances ignore the cylinder argument, so 0 is passed.
    val instance = effects.createEffectInstance(kind, 0)
    instance.setParameter("glowFrom", StageHeat.GLOW_FROM.toFloat())
    instance.setParameter("glowFull", StageHeat.GLOW_FULL.toFloat())
    return Overlay(gpu, renderable(gpu, instance, StageMaterialRole.HEAT.priority), instance)
  }

  /**
   * Collects the material of every draw with this node and mesh, duplicates included, stopping at
   * the first record that would overrun draws.
   */
  private fun meshMaterials(node: Int, mesh: Int, pose: StageModelPose): List<Int> {
    val result = ArrayList<Int>()
    for (draw in 0 until pose.drawCount) {
      val base = draw * StageModelAbi.DRAW_INTS
      if (base + StageModelAbi.DRAW_INTS > pose.draws.size) break
      if (pose.draws[base] == node && pose.draws[base + 1] == mesh) result += pose.draws[base + 2]
    }
    return result
  }

  private fun applyAfterfire(pop: StageAfterfire?, pose: StageModelPose) {
    val lights = engine.lightManager
    val manager = engine.transformManager
    for (outlet in 0 until data.outletCount) {
      val b = outlet * StageModelAbi.OUTLET_FLOATS
      // abs(x) <= Float.MAX_VALUE is false for NaN and infinities, so the first six floats of the
      // sample must be finite, and float 6 must be nonzero to show.
      val sampleValid = outlet < pose.outletCount &&
        b + StageModelAbi.OUTLET_FLOATS <= pose.outlets.size &&
        (0..5).all { abs(pose.outlets[b + it]) <= Float.MAX_VALUE }
      val shown = pop != null && pop.active && sampleValid &&
        pose.outlets[b + 6] != 0f
      val light = lights.getInstance(jetLights[outlet])
      if (shown) {
        // Prefer the anchor node's transform; fall back to the sampled outlet.
        val anchor = data.outletAnchors.getOrElse(outlet) { -1 }
        // The anchor node's matrix is used first. The sampled outlet matrix is used when there is
        // no anchor or anchorJetMatrix returns false, and the same choice is made separately for
        // the inner scale.
        if (
          anchor < 0 || !StageAfterfire.anchorJetMatrix(
            pose.nodeWorld,
            anchor,
            pop!!.outerScale[outlet * 3],
            pop.outerScale[outlet * 3 + 1],
            pop.outerScale[outlet * 3 + 2],
            transform,
          )
        ) StageAfterfire.jetMatrix(
          pose.outlets,
          b,
          pop!!.outerScale[outlet * 3],
          pop.outerScale[outlet * 3 + 1],
          pop.outerScale[outlet * 3 + 2],
          transform,
        )
        manager.setTransform(manager.getInstance(jetOuter[outlet]), transform)
        if (
          anchor < 0 || !StageAfterfire.anchorJetMatrix(
            pose.nodeWorld,
            anchor,
            pop!!.innerScale[outlet * 3],
            pop.innerScale[outlet * 3 + 1],
            pop.innerScale[outlet * 3 + 2],
            transform,
          )
        ) StageAfterfire.jetMatrix(
          pose.outlets,
          b,
          pop!!.innerScale[outlet * 3],
          pop.innerScale[outlet * 3 + 1],
          pop.innerScale[outlet * 3 + 2],
          transform,
        )
        manager.setTransform(manager.getInstance(jetInner[outlet]), transform)
        // Index outlet * 2 is the outer instance and outlet * 2 + 1 the inner, following the order
        // in which makeJets appended them.
        StageFlameLook.apply(
          jetInstances[outlet * 2],
          pop!!.time,
          pop.outerOpacity[outlet],
          pop.seed[outlet],
          pop.calm,
          pop.impulse,
          newFlame,
        )
        StageFlameLook.apply(
          jetInstances[outlet * 2 + 1],
          pop.time,
          pop.innerOpacity[outlet],
          pop.seed[outlet],
          pop.calm,
          pop.impulse,
          newFlame,
        )
        if (anchor >= 0 && StageAfterfire.anchorLightPosition(pose.nodeWorld, anchor, direction)) {
          lights.setPosition(light, direction[0], direction[1], direction[2])
        } else {
          // Without a usable anchor, the light sits 0.08 units along the normalized direction at
          // floats b+3 to b+5, offset from the outlet position at floats b to b+2.
          StageFlameValues.unit(pose.outlets, b + 3, direction)
          lights.setPosition(
            light,
            pose.outlets[b] + direction[0] * 0.08f,
            pose.outlets[b + 1] + direction[1] * 0.08f,
            pose.outlets[b + 2] + direction[2] * 0.08f,
          )
        }
        lights.setIntensityCandela(
          light,
          StageStudioLight.lux(pop.lightIntensity[outlet], cameraExposure),
        )
      } else {
        // A hidden outlet keeps its light entity but drives it at zero intensity instead of
        // removing it from the scene.
        lights.setIntensityCandela(light, 0f)
      }
      if (shown != jetShown[outlet]) {
        setShown(jetOuter[outlet], shown)
        setShown(jetInner[outlet], shown)
        jetShown[outlet] = shown
      }
    }
  }

  /**
   * Removes the entity from the scene, destroys its renderable or light component, then frees the
   * entity id.
   */
  private fun destroyEntity(entity: Int) {
    scene.remove(entity)
    engine.destroyEntity(entity)
    EntityManager.get().destroy(entity)
  }

  private fun destroyMesh(gpu: StageGpuMesh) {
    engine.destroyIndexBuffer(gpu.indices)
    engine.destroyVertexBuffer(gpu.vertices)
  }

  /**
   * In each group, entities are destroyed before the material instances and buffers they
   * reference. Clearing the collections lets a second call find nothing left to destroy, apart
   * from the jet arrays, which their zero checks guard only until they have been filled.
   */
  fun release() {
    for (layer in layers) {
      layer.entities.forEach(::destroyEntity)
      layer.instances.forEach(engine::destroyMaterialInstance)
      destroyMesh(layer.gpu)
    }
    layers.clear()
    for (overlay in overlays.values) {
      destroyEntity(overlay.entity)
      engine.destroyMaterialInstance(overlay.instance)
      destroyMesh(overlay.gpu)
    }
    overlays.clear()
    for (outlet in 0 until data.outletCount) {
      if (jetOuter[outlet] != 0) destroyEntity(jetOuter[outlet])
      if (jetInner[outlet] != 0) destroyEntity(jetInner[outlet])
      if (jetLights[outlet] != 0) destroyEntity(jetLights[outlet])
    }
    jetInstances.forEach(engine::destroyMaterialInstance)
    jetInstances.clear()
    flame?.let(::destroyMesh)
    flame = null
    // Let the GPU finish before the retained CPU buffers are dropped.
    engine.flushAndWait()
    keep.clear()
  }
}
