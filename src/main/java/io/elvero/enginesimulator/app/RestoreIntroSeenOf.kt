/*
 * Argument-free bound reference to restoreIntroSeen on the given CustomDriveStore.
 */
package io.elvero.enginesimulator.app

import io.elvero.enginesimulator.persistence.CustomDriveStore

internal fun restoreIntroSeenOf(store: CustomDriveStore): suspend () -> Boolean =
    store::restoreIntroSeen
