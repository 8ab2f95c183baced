package io.elvero.enginesimulator.app

/**
 * Decides which of the two scene models feeds the Stage: the
 * legacy model or the rig model the core hands over, and when
 * the legacy model should be delivered.
 */
internal class StageSceneGate {
    enum class Decision {
        /** The screen already shows what it must show — act on nothing. */
        NONE,

        /** Deliver the legacy model. */
        LEGACY,

        /** Give the renderer the rig model the core handed over. */
        MODEL,
    }

    enum class Source {
        /** Waiting for a requested model build. */
        WAIT,

        /** The legacy model. */
        LEGACY,

        /** The rig model of [StageSceneGate.modelGeneration]. */
        MODEL,
    }

    var source: Source = Source.LEGACY
        private set
    /**
     * -1 whenever no rig model is shown.
     */
    var modelGeneration: Long = -1L
        private set
    private var legacyDelivered = false

    val waiting: Boolean get() = source == Source.WAIT
    val modelShown: Boolean get() = source == Source.MODEL

    /**
     * Starts over: waits when a model build was [requested],
     * otherwise delivers the legacy model.
     */
    fun reset(requested: Boolean): Decision {
        modelGeneration = -1L
        legacyDelivered = false
        // When a build was requested, the gate stays in WAIT and shows nothing new until update
        // settles it.
        source = Source.WAIT
        if (requested) {
            return Decision.NONE
        }
        return toLegacy()
    }

    fun update(status: StageModelStatus?): Decision {
        // A null status means no model build, so legacy is used.
        if (status == null) return toLegacy()
        return when (status.state) {
            // Not settled yet: keep what is shown.
            StageModelAbi.STATE_PENDING -> Decision.NONE
            // Settled: a rig model is shown, anything else falls back to legacy.
            StageModelAbi.STATE_READY -> if (status.source == StageModelAbi.SOURCE_MODEL) toModel(status.sceneGeneration) else toLegacy()
            else -> toLegacy()
        }
    }

    /**
     * Forgets everything known about a model; nothing is
     * delivered and nothing was.
     */
    fun idle() {
        // Source is LEGACY but undelivered, so the next fallback delivers legacy again.
        source = Source.LEGACY
        modelGeneration = -1L
        legacyDelivered = false
    }

    /** The renderer refused the model: fall back to the legacy model. */
    fun modelRejected(): Decision = toLegacy()

    private fun toModel(generation: Long): Decision {
        // The same generation already shown is not delivered again; any new generation always
        // yields MODEL.
        if (source == Source.MODEL && generation == modelGeneration) return Decision.NONE
        source = Source.MODEL
        modelGeneration = generation
        // Cleared so that a later fallback delivers legacy again.
        legacyDelivered = false
        return Decision.MODEL
    }

    private fun toLegacy(): Decision {
        // Legacy is delivered once per stretch: repeated fallbacks return NONE until a model,
        // reset or idle clears legacyDelivered.
        if (source == Source.LEGACY && legacyDelivered) return Decision.NONE
        source = Source.LEGACY
        modelGeneration = -1L
        legacyDelivered = true
        return Decision.LEGACY
    }
}
