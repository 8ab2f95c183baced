/*
 * Uptime source: milliseconds since boot, not counting deep sleep, read from SystemClock.
 */
package io.elvero.enginesimulator.app

import android.os.SystemClock

internal val uptimeMillisClock: () -> Long = SystemClock::uptimeMillis
