/*
 * Wraps a failure context map and derives a grouping fingerprint from it, using each fixed key's
 * own name when the map lacks that key.
 */
package io.elvero.enginesimulator.app

data class AdFailureReport(
    val context: Map<String, Any>,
) {
    val fingerprint: List<String>
        get() = buildList {
            listOf("rewarded-ad-failure", "stage", "kind", "domain", "code", "cause_code")
                .forEach { key -> add(context[key]?.toString() ?: key) }
            // The timeout and message pairs are added only when present, so a context with only
            // stage=LOAD and kind=TIMEOUT gives [rewarded-ad-failure, LOAD, TIMEOUT, domain, code,
            // cause_code].
            context["timeout_phase"]?.let { value -> add("timeout_phase"); add(value.toString()) }
            context["message_category"]?.let { value -> add("message_category"); add(value.toString()) }
        }
}
