/*
 * Holds per-engine tuning overrides as an ordered list of engine and tuning pairs. Engines without
 * an entry fall back to the catalog default. applying patches the effective tuning and normalizes
 * the result, and it keeps only results that differ from the default, so the list holds overrides
 * only.
 */
package io.elvero.enginesimulator.persistence

import io.elvero.enginesimulator.core.EscoreCatalog

data class EngineTunings(val entries: List<Pair<Int, EngineTuning>>) {
    val engines: List<Int> get() = entries.map { it.first }

    /**
     * If an engine appears twice, the first pair wins, here and in with.
     */
    fun get(engine: Int): EngineTuning? = entries.firstOrNull { it.first == engine }?.second

    fun effective(catalog: EscoreCatalog, engine: Int): EngineTuning =
        get(engine) ?: catalog.defaultTuning(engine)

    // A null tuning removes the engine's entry; otherwise it is replaced in place or appended.
    fun with(engine: Int, tuning: EngineTuning?): EngineTunings {
        val index = entries.indexOfFirst { it.first == engine }
        val next = when {
            // With index -1 the filter keeps every pair, so removing an absent engine returns an
            // equal copy.
            tuning == null -> entries.filterIndexed { entryIndex, _ -> entryIndex != index }
            index >= 0 -> entries.mapIndexed { entryIndex, entry ->
                if (entryIndex == index) engine to tuning else entry
            }
            else -> entries + (engine to tuning)
        }
        return EngineTunings(next)
    }

    // Returns null when the patch leaves the effective tuning unchanged.
    fun applying(catalog: EscoreCatalog, engine: Int, patch: EngineTuningPatch): EngineTunings? {
        val current = effective(catalog, engine)
        // The patch goes onto the effective tuning, not the stored one, so an engine with no
        // override is patched from its default.
        val next = catalog.normalizeTuning(engine, patch.appliedTo(current).toNative())
        if (next == current) return null
        // A result equal to the default drops the entry instead of storing it.
        return with(engine, if (next == catalog.defaultTuning(engine)) null else next)
    }

    companion object {
        val EMPTY = EngineTunings(emptyList())
    }
}
