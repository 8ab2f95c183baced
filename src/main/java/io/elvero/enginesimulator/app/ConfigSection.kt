package io.elvero.enginesimulator.app

/**
 * Sub-destinations inside the Configuration panel.
 */
enum class ConfigSection {
    /** The custom drive tuner. */
    CUSTOM_DRIVE
}
