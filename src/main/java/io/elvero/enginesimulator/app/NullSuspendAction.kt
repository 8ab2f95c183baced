/*
 * No-argument suspending action that yields null as its Any? result.
 */
package io.elvero.enginesimulator.app

private suspend fun nullSuspendAction(): Any? = null
