/*
 * Loads stage effect materials on demand, caches one per role, and builds material instances for
 * combustion, heat and see-through layers. Each effect instance gets its fixed colors and
 * parameters when created, then one apply call with zeroed inputs. Later frames call apply, which
 * copies the StageEffectParams values into the instance only when read reports a change. All
 * combustion columns share one single-channel noise texture that is built lazily. close destroys
 * that texture and every cached material and empties the cache.
 */
package io.elvero.enginesimulator.app

import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import io.elvero.enginesimulator.core.NativeViewportMaterial
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.EnumMap

/** Creates and updates stage effect material instances and owns their materials and noise texture. */
internal class FilamentStageEffects(
    private val engine: Engine,
    private val load: (String) -> Material,
) : AutoCloseable {
    /**
     * Holds one material per role. close destroys exactly the materials held here.
     */
    private val materials = EnumMap<StageMaterialRole, Material>(StageMaterialRole::class.java)
    /**
     * Repeat wrapping tiles the noise when sampling coordinates leave the 0..1 range.
     */
    private val noiseSampler = TextureSampler(
        TextureSampler.MinFilter.LINEAR,
        TextureSampler.MagFilter.LINEAR,
        TextureSampler.WrapMode.REPEAT,
    )
    /**
     * Scratch buffer reused by every apply call. It is sized to StageEffectParams.MAX, and entries
     * past a role's name count are not sent.
     */
    private val frameValues = FloatArray(StageEffectParams.MAX)
    private var noise: Texture? = null
    /**
     * Keeps the direct buffer passed to the texture upload referenced until close.
     */
    private var noiseTexels: ByteBuffer? = null

    /** Returns the material backing [role], loading it on first use. */
    fun material(role: StageMaterialRole): Material =
        materials.getOrPut(role) { load(role.asset) }

    /** Creates one initialized instance for the layer described by [kind]; [instance] seeds combustion columns. */
    fun createEffectInstance(kind: StageMaterialKind, instance: Int): MaterialInstance {
        val role = kind.role
        val mi = material(role).createInstance()
        when (role) {
            StageMaterialRole.COMBUSTION_COLUMN -> {
                mi.setColor("deep", CombustionStyle.DEEP)
                mi.setColor("late", CombustionStyle.LATE)
                mi.setColor("orange", CombustionStyle.ORANGE)
                mi.setColor("bright", CombustionStyle.BRIGHT)
                mi.setColor("core", CombustionStyle.CORE)
                // Only column instances use the instance index, through CombustionStyle.seed. The
                // other roles ignore it.
                mi.setParameter("seed", CombustionStyle.seed(instance))
                mi.setParameter("noise", noiseTexture(), noiseSampler)
            }
            StageMaterialRole.COMBUSTION_CROWN -> {
                mi.setColor("crown", CombustionStyle.CROWN)
                mi.setParameter("part", kind.crownPart.toFloat())
            }
            StageMaterialRole.COMBUSTION_HALO -> {
                mi.setColor("kernelColor", CombustionStyle.KERNEL)
                mi.setColor("halo", CombustionStyle.HALO)
            }
            StageMaterialRole.HEAT -> {
                mi.setColor("dull", kind.heatDull)
                mi.setColor("cherry", HeatStyle.CHERRY)
                mi.setColor("orange", HeatStyle.ORANGE)
            }
            else -> error("$role is not an effect layer")
        }
        // A polygon offset is set only when a role defines a nonzero factor or unit value.
        if (role.polygonOffsetFactor != 0f || role.polygonOffsetUnits != 0f) {
            mi.setPolygonOffset(role.polygonOffsetFactor, role.polygonOffsetUnits)
        }
        // Runs apply once with zero-filled four-element arrays at instance 0 and draw 0. Whether
        // anything is written depends on read reporting a change, and the return value is ignored.
        apply(role, mi, StageEffectValues(FloatArray(4), FloatArray(4)), 0, 0)
        return mi
    }

    /** Creates a see-through [role] instance driven by the source surface's color, metalness and roughness. */
    fun createSeeThroughInstance(
        role: StageMaterialRole,
        source: NativeViewportMaterial,
        opacity: Float,
    ): MaterialInstance {
        // Any role other than the two see-through ones throws IllegalArgumentException, with the
        // role as the message.
        require(role == StageMaterialRole.SEE_THROUGH || role == StageMaterialRole.SEE_THROUGH_TWO_SIDED) { role }
        val mi = material(role).createInstance()
        mi.setParameter("baseColor", source.colorLinear[0], source.colorLinear[1], source.colorLinear[2])
        mi.setParameter("metallic", source.metalness)
        mi.setParameter("roughness", source.roughness)
        mi.setParameter("opacity", opacity)
        return mi
    }

    /** Updates one layer when [StageEffectParams.read] reports a change; returns false when unchanged or fully discarded. */
    fun apply(role: StageMaterialRole, mi: MaterialInstance, values: StageEffectValues, instance: Int, draw: Int): Boolean {
        // read fills frameValues for this role. When it returns false, the instance is left
        // untouched.
        val changed = StageEffectParams.read(role, values, instance, draw, frameValues)
        if (!changed) return false
        val names = StageEffectParams.names(role)
        // names[index] is paired with frameValues[index], so the order of the names must match the
        // order in which read writes values.
        for (index in names.indices) mi.setParameter(names[index], frameValues[index])
        // Returns true only when values changed and discardsAll does not report the layer as
        // wholly discarded.
        return !StageEffectParams.discardsAll(role, frameValues)
    }

    /**
     * Built on the first column instance and cached in noise. Later calls return the same texture.
     */
    private fun noiseTexture(): Texture = noise ?: run {
        val bytes = CombustionNoise.bytes()
        val texels = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
        (texels.put(bytes) as Buffer).flip()
        // One R8 level of SIZE by SIZE texels, so the upload needs SIZE times SIZE bytes to fill
        // it.
        val texture = Texture.Builder()
            .width(CombustionNoise.SIZE)
            .height(CombustionNoise.SIZE)
            .levels(1)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(Texture.InternalFormat.R8)
            .build(engine)
        texture.setImage(
            engine,
            0,
            Texture.PixelBufferDescriptor(texels, Texture.Format.R, Texture.Type.UBYTE),
        )
        noiseTexels = texels
        texture
    }.also { noise = it }

    /**
     * Only the first three components of rgb are used. Any extra component is ignored.
     */
    private fun MaterialInstance.setColor(name: String, rgb: FloatArray) {
        setParameter(name, rgb[0], rgb[1], rgb[2])
    }

    /**
     * After close, material and noiseTexture rebuild their resources on the next call, because
     * both caches are emptied.
     */
    override fun close() {
        noise?.let(engine::destroyTexture)
        noise = null
        noiseTexels = null
        materials.values.forEach(engine::destroyMaterial)
        materials.clear()
    }
}
