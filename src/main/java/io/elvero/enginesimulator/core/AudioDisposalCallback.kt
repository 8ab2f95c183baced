/*
 * Builds a one-shot Runnable whose first run posts dispose to the owner through postToOwner; later
 * runs, from any thread, do nothing.
 */
package io.elvero.enginesimulator.core

import java.util.concurrent.atomic.AtomicBoolean

fun audioDisposalCallback(postToOwner: (Runnable) -> Unit, dispose: () -> Unit): Runnable {
    val started = AtomicBoolean(false)
    return Runnable {
        if (started.compareAndSet(false, true)) postToOwner(Runnable { dispose() })
    }
}
