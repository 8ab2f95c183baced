/*
 * Gives each telltale its own flag bit so an int mask decodes into telltales.
 */
package io.elvero.enginesimulator.cockpit

enum class TelltaleKind(val bit: Int) {
    COLD(1),
    BATTERY(2),
    OIL(4),
    ENGINE(1 shl 3),
    CLUTCH(1 shl 4),
    LAUNCH(1 shl 5);

    companion object {
        fun fromBits(bits: Int): Set<TelltaleKind> {
            val known = entries.fold(0) { acc, kind -> acc or kind.bit }
            // Throws on any unknown bit such as 64; 5 yields COLD and OIL in declaration order.
            require(bits and known.inv() == 0) { "Unknown C telltale bits: $bits" }
            return entries.filterTo(LinkedHashSet()) { bits and it.bit != 0 }
        }
    }
}
