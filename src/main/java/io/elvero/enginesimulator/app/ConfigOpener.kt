package io.elvero.enginesimulator.app

/**
 * What opened the Configuration sheet.
 */
enum class ConfigOpener {
    /** The global Settings hub. */
    SETTINGS,

    /** The active drive mode. */
    DRIVE_MODE
}
