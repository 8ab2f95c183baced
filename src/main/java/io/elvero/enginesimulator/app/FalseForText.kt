/*
 * Suspending check on nullable text that returns false whether or not the text is null.
 */
package io.elvero.enginesimulator.app

internal suspend fun falseForText(value: String?): Boolean = false
