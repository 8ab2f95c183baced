/*
 * Bound reference to rememberIntroSeen on the given CustomDriveStore, taking no arguments.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.CustomDriveStore

internal fun rememberIntroSeenOf(store: CustomDriveStore): suspend () -> Boolean =
    store::rememberIntroSeen
