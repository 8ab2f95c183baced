/*
 * Suspending function with no arguments whose result is always null.
 */
package io.elvero.enginesimulator.app

private suspend fun nullResult(): Any? = null
