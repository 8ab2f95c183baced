/*
 * Whether the host app was in the foreground or the background when the failure happened.
 */
package io.elvero.enginesimulator.app

enum class AdHostLifecycle {
    FOREGROUND,
    BACKGROUND,
}
