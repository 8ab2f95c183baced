/*
 * Argument-free suspend function bound to remember on the given KnobHintStore.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.KnobHintStore

internal fun rememberKnobHint(store: KnobHintStore): suspend () -> Boolean = store::remember
