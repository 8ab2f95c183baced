package io.elvero.enginesimulator.app

import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.ToneMapper
import com.google.android.filament.View
import java.nio.ByteBuffer

/**
 * Applies the studio lighting model of [StageStudioLight] to filament: a key and a rim directional
 * light, a per-theme image-based light, and the view's colour grading (PBR Neutral tone mapping
 * plus exposure).
 *
 * The image-based light is built once per theme from its environment asset: a prefiltered cubemap
 * for reflections and spherical harmonics for irradiance.
 */
internal class StageStudioRig(
    private val engine: Engine,
    private val scene: Scene,
    /** Reads an environment asset by file name; null when it cannot be read. */
    private val readAsset: (String) -> ByteArray?,
    /** Holds the buffers handed to the prefilter so they stay alive after the upload. */
    private val keep: MutableList<ByteBuffer>,
    /** The viewport camera's exposure, used to scale light intensities. */
    private val cameraExposure: Float,
) {
    private val key = EntityManager.get().create()
    private val rim = EntityManager.get().create()

    /** One theme's image-based light. */
    private class Environment(
        val light: IndirectLight,
        val reflections: com.google.android.filament.Texture,
    )

    private val environments = HashMap<Pair<Int, String>, Environment>()

    private var grading: ColorGrading? = null
    /**
     * NaN never equals any exposure, so the first apply always builds a grading.
     */
    private var gradingExposure = Float.NaN

    // The generation and theme last applied; a repeat of both only re-checks the view's grading.
    private var appliedGeneration = Long.MIN_VALUE
    /**
     * These sentinels make the first apply never count as a repeat.
     */
    private var appliedTheme = -1

    init {
        for (light in intArrayOf(key, rim)) {
            // Zero intensity keeps both lights dark until the first apply sets their real values.
            LightManager.Builder(LightManager.Type.DIRECTIONAL)
                .direction(0f, -1f, 0f)
                .color(1f, 1f, 1f)
                .intensity(0f)
                .castShadows(false)
                .build(engine, light)
            scene.addEntity(light)
        }
    }

    /**
     * Apply the lighting. Returns whether anything was applied — false means the generation and
     * theme were already in force and only the view's grading was re-checked.
     *
     * @param generation identifies the lighting values; an unchanged generation is not re-applied.
     * @param view what carries the colour grading.
     */
    fun apply(
        lighting: StageStudioLighting,
        generation: Long,
        view: View,
    ): Boolean {
        // The theme is compared as well because environments are chosen per theme, independent of
        // the generation.
        if (generation == appliedGeneration && lighting.theme == appliedTheme) {
            // Restore our grading if the view lost it in the meantime.
            if (view.colorGrading !== grading) view.colorGrading = grading
            return false
        }
        // Recorded before the environment is built, so a theme whose asset fails is not retried
        // until the generation or theme changes.
        appliedGeneration = generation
        appliedTheme = lighting.theme

        // On null the scene keeps whatever indirect light it had, possibly another theme's.
        environment(lighting)?.let { scene.setIndirectLight(it.light) }

        engine.lightManager.apply {
            applyDirectional(this, key, lighting.keyColor, lighting.keyIntensity, lighting.keyDirection)
            applyDirectional(this, rim, lighting.rimColor, lighting.rimIntensity, lighting.rimDirection)
        }

        // An unchanged exposure keeps the existing grading instead of rebuilding it.
        if (lighting.exposure == gradingExposure && grading != null) {
            if (view.colorGrading !== grading) view.colorGrading = grading
            return true
        }
        val newGrading = ColorGrading.Builder()
            .toneMapper(ToneMapper.PBRNeutral())
            .exposure(StageStudioLight.exposureEv(lighting.exposure))
            .build(engine)
        val old = grading
        // The view takes the new grading before the old one is destroyed, so it never points at a
        // freed grading.
        view.colorGrading = newGrading
        old?.let { engine.destroyColorGrading(it) }
        grading = newGrading
        gradingExposure = lighting.exposure
        return true
    }

    private fun applyDirectional(
        manager: LightManager,
        light: Int,
        color: FloatArray,
        intensityLux: Float,
        direction: FloatArray,
    ) {
        val instance = manager.getInstance(light)
        val travel = StageStudioLight.travel(direction)
        manager.setColor(instance, color[0], color[1], color[2])
        manager.setIntensity(instance, StageStudioLight.lux(intensityLux, cameraExposure))
        manager.setDirection(instance, travel[0], travel[1], travel[2])
    }

    /**
     * The theme's image-based light, built and cached on first use. null when the environment asset
     * is missing or malformed; the scene then keeps its current indirect light.
     */
    private fun environment(lighting: StageStudioLighting): Environment? {
        // Cached by theme and environment file: the IBL intensity and hemisphere fill baked in on
        // first build stay as they were for later generations of the same theme and file.
        val file = StageStudioLight.environmentFile(lighting)
        environments[lighting.theme to file]?.let { return it }

        // Every early return happens before any engine object is created, so a rejected asset
        // leaves nothing to free.
        val bytes = readAsset(file) ?: return null
        // Expected size of an environment asset in bytes.
        if (bytes.size != StageStudioLight.ENVIRONMENT_BYTES) return null
        val sh = StageStudioLight.environmentSh(bytes) ?: return null

        val cube = StageRoomLighting.cubePixels(bytes)
        val texture = com.google.android.filament.Texture.Builder()
            .width(CUBE_SIDE)
            .height(CUBE_SIDE)
            .levels(CUBE_LEVELS)
            .sampler(com.google.android.filament.Texture.Sampler.SAMPLER_CUBEMAP)
            .format(com.google.android.filament.Texture.InternalFormat.RGB16F)
            .build(engine)
        // Byte offset of each of the six faces: 64 × 64 RGB half-float pixels per face.
        val faceOffsets = IntArray(6) { it * 24576 }
        texture.generatePrefilterMipmap(
            engine,
            com.google.android.filament.Texture.PixelBufferDescriptor(
                cube,
                com.google.android.filament.Texture.Format.RGB,
                com.google.android.filament.Texture.Type.HALF,
            ),
            faceOffsets,
            com.google.android.filament.Texture.PrefilterOptions().apply {
                sampleCount = 64
                mirror = false
            },
        )
        // Kept after the call because the prefilter may still read the buffer once this method
        // returns.
        keep += cube

        val iblIntensity = StageStudioLight.iblIntensity(lighting.environmentIntensity)
        // The hemisphere fill is folded into the map's spherical harmonics.
        val ambient = StageStudioLight.hemisphereSh(
            lighting.hemiSky,
            lighting.hemiGround,
            lighting.hemiIntensity,
            cameraExposure * iblIntensity,
        )
        val envLight = IndirectLight.Builder()
            .reflections(texture)
            .irradiance(3, StageStudioLight.add(sh, ambient))
            .intensity(iblIntensity)
            .build(engine)

        // Only a fully built environment is cached.
        return Environment(envLight, texture).also { environments[lighting.theme to file] = it }
    }

    /** Detaches the rig's colour grading from the view. */
    fun release(view: View) {
        // Only clear a grading that is ours.
        if (view.colorGrading === grading) view.colorGrading = null
    }

    /** Frees every engine object the rig created. */
    fun close(view: View) {
        // Detached first so the view does not hold the grading destroyed below.
        release(view)

        // The scene drops the indirect light before the cached ones are destroyed.
        scene.setIndirectLight(null)
        // Removed from the scene, then the light component freed, then the entity itself.
        for (light in intArrayOf(key, rim)) {
            scene.remove(light)
            engine.destroyEntity(light)
            EntityManager.get().destroy(light)
        }
        for (environment in environments.values) {
            engine.destroyIndirectLight(environment.light)
            engine.destroyTexture(environment.reflections)
        }
        environments.clear()
        grading?.let { engine.destroyColorGrading(it) }
        grading = null
    }

    private companion object {
        // Size and mip count of the prefiltered reflection cubemap.
        const val CUBE_SIDE = 64
        /**
         * 64, 32, 16, 8, 4, 2, 1: seven levels take the 64-pixel side down to one pixel.
         */
        const val CUBE_LEVELS = 7
    }
}
