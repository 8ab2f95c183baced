package io.elvero.enginesimulator.app

/**
 * The Configuration panel's three top-level tabs, in default order.
 */
enum class ConfigTabId {
    /**
     * Declaration order is the default tab order, so reordering entries changes it.
     */
    ENGINE,
    TRANSMISSION,
    SOUND,
}
