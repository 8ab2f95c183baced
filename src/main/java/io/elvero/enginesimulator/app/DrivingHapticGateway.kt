/*
 * Contract for a Long tracker handle created from a session, stepped with a timestamp, then
 * destroyed.
 */
package io.elvero.enginesimulator.app

interface DrivingHapticGateway {
    fun create(session: Long): Long
    fun step(tracker: Long, session: Long, nowMs: Double, enabled: Boolean): Int
    fun destroy(tracker: Long)
}
