/*
 * Suspending function that returns true at once, with no suspension point.
 */
package io.elvero.enginesimulator.app

private suspend fun alwaysTrue(): Boolean = true
