package io.elvero.enginesimulator.cockpit

/**
 * The cockpit's reading of the shared state, deciding which inputs are taken away.
 */
internal data class CockpitGates(
    val engineReady: Boolean,
    val pendingEngine: Boolean = false,
    val adPending: Boolean = false,
    val configurationOpen: Boolean = false,
    val inspecting: Boolean = false,
    val running: Boolean = false,
    val setupOpen: Boolean = false,
) {
    /** Whether the sim is paused: engine not ready, an engine pending or an ad pending. */
    val simPaused: Boolean get() = !engineReady || pendingEngine || adPending

    /** Whether the controls are disabled. */
    val controlsDisabled: Boolean get() = simPaused || configurationOpen || inspecting || setupOpen

    /** Whether the settings are disabled; the configuration window alone does not disable them. */
    val settingsDisabled: Boolean get() = simPaused || inspecting || setupOpen

    /** Whether the settings are inactive, which is while the configuration is open. */
    val settingsInactive: Boolean get() = configurationOpen

    /** Whether the pedals are disabled: the engine is not running or the controls are disabled. */
    val pedalsDisabled: Boolean get() = !running || controlsDisabled

    /** Whether the cockpit is inert, which is only while inspecting. */
    val cockpitInert: Boolean get() = inspecting
}
