/*
 * Suspend function bound to restore on the given KnobHintStore, returning a Boolean.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.KnobHintStore

internal fun restoreKnobHint(store: KnobHintStore): suspend () -> Boolean = store::restore
