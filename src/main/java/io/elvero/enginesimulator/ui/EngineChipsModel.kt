package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.core.EngineDescriptor

/** What an engine card's chips show: the aspiration label, the redline text and the turbo palette flag. */
data class EngineChipsModel(val aspirationRes: Int, val redline: String, val turbo: Boolean) {
    companion object {
        fun of(descriptor: EngineDescriptor, language: String): EngineChipsModel = EngineChipsModel(
            aspirationRes = CockpitPresentation.engineAspirationRes(descriptor.aspiration),
            redline = CockpitPresentation.redlineText(descriptor.redlineRpm, language),
            turbo = CockpitPresentation.isTurboAspiration(descriptor.aspiration),
        )

        /** The aspiration chip's tag, then the redline chip's. */
        fun testTags(engineKey: String): List<String> =
            listOf("engineChipAspiration-$engineKey", "engineChipRedline-$engineKey")
    }
}
