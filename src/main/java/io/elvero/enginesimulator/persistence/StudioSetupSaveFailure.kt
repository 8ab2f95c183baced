/*
 * Tells whether a setup save failed at the READ or WRITE step.
 */
package io.elvero.enginesimulator.persistence

enum class StudioSetupSaveFailure { READ, WRITE }
