/*
 * Filters diagnostics down to a fixed set of export fields, dropping unknown keys and any value
 * that fails its check.
 */
package io.elvero.enginesimulator.app

internal object AdDiagnosticExportFields {
    // Keeps only known export fields whose values pass validation.
    fun filter(source: Map<String, Any?>): Map<String, Any> =
        source.mapNotNull { (key, value) ->
            val retained = when (key) {
                "trigger" -> (value as? String)?.takeIf { triggerValue -> AdLoadTrigger.entries.any { it.name == triggerValue } }
                "duration_ms" -> AdDiagnosticFields.integral(value)?.takeIf { duration -> duration.toLong() in 0L..AdFailureDetails.MAX_DURATION_MS }
                "adapter_count" -> AdDiagnosticFields.integral(value)?.takeIf { count -> count.toLong() in 0L..AdFailureDetails.MAX_ADAPTERS.toLong() }
                "response_id" -> (value as? String)?.takeIf { presence -> AdIdPresence.entries.any { it.name == presence } }
                else -> null
            }
            // A null here yields no pair, so rejected fields are left out of the map rather than
            // kept with null.
            retained?.let { key to it }
        }.toMap()
}
