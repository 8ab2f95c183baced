/*
 * Sizes the cockpit gate from the input metrics' columnA and pedalH values.
 */
package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics

internal fun layoutCockpitGate(app: AndroidAppModel, inputMetrics: CockpitMetrics) {
    app.cockpit.layoutGate(inputMetrics.columnA, inputMetrics.pedalH)
}
