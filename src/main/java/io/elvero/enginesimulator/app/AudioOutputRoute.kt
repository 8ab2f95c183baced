/*
 * Picks out the ids of output devices whose type code is in a fixed set, given (id, type) pairs.
 */
package io.elvero.enginesimulator.app

object AudioOutputRoute {
    // AudioDeviceInfo output type values treated as media sinks.
    private val mediaSinkTypes = setOf(
        2,
        3,
        4,
        5,
        6,
        8,
        9,
        10,
        11,
        12,
        13,
        19,
        22,
        23,
        26,
        27,
        29,
        30,
        31,
    )

    /**
     * Duplicate ids collapse into one set entry, and an empty list yields an empty set.
     */
    fun mediaSinkIds(devices: List<Pair<Int, Int>>): Set<Int> = devices
        .filter { (_, type) -> type in mediaSinkTypes }
        .map { (id) -> id }
        .toSet()
}
