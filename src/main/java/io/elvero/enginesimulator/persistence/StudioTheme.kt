/*
 * Four studio themes, each with a text id, a dark flag and an integer code.
 */
package io.elvero.enginesimulator.persistence

/** Studio visual themes; the ABI value is the ordinal. */
enum class StudioTheme(val id: String, val dark: Boolean) {
    CLEAN("clean", false),
    NIGHT("night", true),
    PIT("pit", false),
    BLUEPRINT("blueprint", true);

    /**
     * Declaration order sets the code, so NIGHT is 1 and reordering changes it.
     */
    val abi: Int get() = ordinal

    companion object {
        val DEFAULT = CLEAN

        /**
         * Any value that matches no id, including null, gives CLEAN.
         */
        fun fromId(value: Any?): StudioTheme = entries.firstOrNull { it.id == value } ?: DEFAULT

        /**
         * Out-of-range codes such as -1 or 4 give CLEAN.
         */
        fun fromAbi(value: Int): StudioTheme =
            entries.getOrNull(value) ?: DEFAULT
    }
}
