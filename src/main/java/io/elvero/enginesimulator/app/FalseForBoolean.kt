/*
 * Suspending predicate over a Boolean that ignores its argument and returns false.
 */
package io.elvero.enginesimulator.app

internal suspend fun falseForBoolean(value: Boolean): Boolean = false
