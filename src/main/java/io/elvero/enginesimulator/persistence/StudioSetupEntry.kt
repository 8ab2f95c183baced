/*
 * Pairs a saved setup with the id that names it in the library.
 */
package io.elvero.enginesimulator.persistence

data class StudioSetupEntry(val id: String, val setup: StudioSetup)
