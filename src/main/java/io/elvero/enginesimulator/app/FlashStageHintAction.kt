package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.cockpit.CockpitModel
import io.elvero.enginesimulator.cockpit.StageHintKind

/**
 * Flash a contextual on-stage hint, forwarded to [CockpitModel.flashStageHint].
 */
fun flashStageHintAction(cockpit: CockpitModel): (StageHintKind) -> Unit =
    cockpit::flashStageHint
