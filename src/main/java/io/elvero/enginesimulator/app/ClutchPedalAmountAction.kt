package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.core.EscoreCatalog

/**
 * The clutch pedal amount, forwarded to [EscoreCatalog.clutchPedalAmount].
 */
fun clutchPedalAmountAction(catalog: EscoreCatalog): (Double) -> Double =
    catalog::clutchPedalAmount
