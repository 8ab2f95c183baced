/*
 * Pairs two optional setup texts, current and legacy, both null by default.
 */
package io.elvero.enginesimulator.persistence

data class StudioSetupDocuments(val current: String? = null, val legacy: String? = null)
