package io.elvero.enginesimulator.app

interface StageModelGateway {
    fun status(viewport: Long, out: StageModelStatus): Boolean
    fun setCutaway(viewport: Long, cutaway: Boolean)
    fun setStudioTheme(viewport: Long, theme: Int)
    fun request(viewport: Long): Long
    /** The package file the index names for [engine], with its lengths; null when there is none. */
    fun packageInfo(engine: Int, indexJson: ByteArray): StageModelPackageInfo?
    fun pose(viewport: Long, into: StageModelPose): Boolean
    /**
     * Reports the failure reason through slot 0 of failure; StageModelLoader reads that slot only
     * when the returned handle is 0, and uses FAILURE_FORMAT when the slot is still 0.
     */
    fun loadAsset(engine: Int, indexJson: ByteArray, compressed: ByteArray, raw: ByteArray, failure: IntArray): Long
    fun releaseAsset(asset: Long)
    fun attach(viewport: Long, token: Long, asset: Long): Int
    fun fail(viewport: Long, token: Long, failure: Int)
    fun scene(viewport: Long, out: StageModelSceneInfo): Boolean
    fun mesh(viewport: Long, index: Int): StageModelMesh?
    fun material(viewport: Long, index: Int, out: StageModelMaterialData): Boolean
    fun texture(viewport: Long, index: Int): StageModelTexture?
    fun textureLevel(viewport: Long, texture: Int, level: Int): StageModelImage?
    fun studioLighting(theme: Int, out: StageStudioLighting): Boolean

    /** Optional bindings; a gateway that does not provide them answers false. */
    fun port(viewport: Long, index: Int, out: DoubleArray): Boolean = false
    fun outletBinding(viewport: Long, index: Int, out: StageModelOutletBinding): Boolean = false
    fun effectInput(viewport: Long, out: StageModelEffectInput): Boolean = false
    fun effects(viewport: Long, out: StageModelEffectsInfo): Boolean = false
    fun cylinder(viewport: Long, index: Int, out: StageModelCylinder): Boolean = false
    fun heatBinding(viewport: Long, index: Int, out: StageModelHeatBinding): Boolean = false
    fun turboAxis(viewport: Long, index: Int, out: DoubleArray): Boolean = false

    companion object {
        /** Reports a failed model and refuses every request. */
        val UNAVAILABLE: StageModelGateway = object : StageModelGateway {
            // Unlike the other calls, status answers true, so callers get a definite fallback
            // state, with cutaway on and token 0, instead of no status at all.
            override fun status(viewport: Long, out: StageModelStatus): Boolean {
                out.source = StageModelAbi.SOURCE_LEGACY
                out.state = StageModelAbi.STATE_FALLBACK
                out.failure = StageModelAbi.FAILURE_UNAVAILABLE
                out.token = 0
                out.cutaway = true
                return true
            }

            override fun setCutaway(viewport: Long, cutaway: Boolean) = Unit
            override fun setStudioTheme(viewport: Long, theme: Int) = Unit
            // A zero handle means no request was made.
            override fun request(viewport: Long): Long = 0
            override fun packageInfo(engine: Int, indexJson: ByteArray): StageModelPackageInfo? = null
            override fun pose(viewport: Long, into: StageModelPose): Boolean = false
            override fun loadAsset(
                engine: Int,
                indexJson: ByteArray,
                compressed: ByteArray,
                raw: ByteArray,
                failure: IntArray,
            ): Long {
                // The guard lets a caller pass an empty array without an index error.
                if (failure.isNotEmpty()) failure[0] = StageModelAbi.FAILURE_UNAVAILABLE
                return 0
            }

            override fun releaseAsset(asset: Long) = Unit
            override fun attach(viewport: Long, token: Long, asset: Long): Int =
                1

            override fun fail(viewport: Long, token: Long, failure: Int) = Unit
            override fun scene(viewport: Long, out: StageModelSceneInfo): Boolean = false
            override fun mesh(viewport: Long, index: Int): StageModelMesh? = null
            override fun material(viewport: Long, index: Int, out: StageModelMaterialData): Boolean =
                false

            override fun texture(viewport: Long, index: Int): StageModelTexture? = null
            override fun textureLevel(viewport: Long, texture: Int, level: Int): StageModelImage? =
                null

            override fun studioLighting(theme: Int, out: StageStudioLighting): Boolean = false
            // These overrides give the same false answers as the interface defaults.
            override fun port(viewport: Long, index: Int, out: DoubleArray): Boolean = false
            override fun outletBinding(
                viewport: Long,
                index: Int,
                out: StageModelOutletBinding,
            ): Boolean = false

            override fun effectInput(viewport: Long, out: StageModelEffectInput): Boolean =
                false

            override fun effects(viewport: Long, out: StageModelEffectsInfo): Boolean = false
            override fun cylinder(viewport: Long, index: Int, out: StageModelCylinder): Boolean =
                false

            override fun heatBinding(
                viewport: Long,
                index: Int,
                out: StageModelHeatBinding,
            ): Boolean = false

            override fun turboAxis(viewport: Long, index: Int, out: DoubleArray): Boolean = false
        }
    }
}
