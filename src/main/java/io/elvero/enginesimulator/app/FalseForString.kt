/*
 * Suspending predicate over a String that ignores the argument and returns false.
 */
package io.elvero.enginesimulator.app

internal suspend fun falseForString(value: String): Boolean = false
