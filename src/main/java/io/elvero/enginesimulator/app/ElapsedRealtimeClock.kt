/*
 * Elapsed-realtime source: milliseconds since boot, counting deep sleep, read from SystemClock.
 */
package io.elvero.enginesimulator.app

import android.os.SystemClock

internal val elapsedRealtimeClock: () -> Long = SystemClock::elapsedRealtime
