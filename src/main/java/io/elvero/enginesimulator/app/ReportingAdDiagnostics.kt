/*
 * Wraps an AdDiagnosticStore so every call is stored, and a failed or timed-out attempt can become
 * a filtered AdFailureReport sent to capture. record writes first, then reads the stored entries
 * back to find the attempt's linked operation, its latest failure and its start time. exportText
 * and supportReference read the same entries to build a size-capped JSON export around the newest
 * failed or timed-out attempt.
 */
package io.elvero.enginesimulator.app

import java.util.UUID

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReportingAdDiagnostics(
    private val store: AdDiagnosticStore,
    private val environment: () -> Map<String, Any?>,
    private val capture: (AdFailureReport) -> Boolean,
    private val isEnabled: () -> Boolean = { true },
) : AdDiagnosticRecording {
    // Synchronized, so concurrent record calls store events and build reports one at a time; the
    // other overrides are not synchronized.
    @Synchronized
    override fun record(event: AdDiagnosticEvent, attemptId: UUID) {
        // The event is stored before any filtering, and exceptions here propagate, unlike those in
        // the report path below.
        store.record(event, attemptId)
        if (event != AdDiagnosticEvent.APP_FAILED && event != AdDiagnosticEvent.APP_TIMED_OUT) return
        try {
            // Exceptions from isEnabled, environment, capture or any step below are swallowed by
            // the catch.
            if (!isEnabled()) return
            val entries = store.entries
            val attemptEntries = entries.filter { it.attemptId == attemptId }
            // An attempt whose reward was accepted, even late, is never reported.
            if (
                attemptEntries.any {
                    it.event == AdDiagnosticEvent.REWARD_ACCEPTED ||
                        it.event == AdDiagnosticEvent.LATE_REWARD_ACCEPTED
                }
            ) {
                return
            }
            // The linked operation is the relatedId of the attempt's newest entry that carries
            // one, or null.
            val operationId = attemptEntries.mapNotNull { it.relatedId }.lastOrNull()
            // All entries are searched because a failure may be recorded under the linked
            // operation id; the newest match wins, and no match means no report.
            val failure = entries.lastOrNull {
                it.failure != null && (it.attemptId == attemptId || it.attemptId == operationId)
            }?.failure ?: return
            if (
                failure.stage == AdFailureStage.LOAD &&
                failure.kind == AdFailureKind.SDK_ERROR &&
                failure.code in listOf(3, 9)
            ) return
            // If the attempt has no stored entries, last() throws and the catch drops the report.
            val latest = attemptEntries.last()
            // elapsed_ms is the latest entry's elapsedMs minus the first REQUEST_STARTED's,
            // clamped at 0: 1200 and 4700 give 3500; without a start it is null.
            val start = attemptEntries.firstOrNull { it.event == AdDiagnosticEvent.REQUEST_STARTED }
            // Later maps win on key clashes, so attempt_id and elapsed_ms override every earlier
            // field.
            val fields = environment() +
                sentryFailureFields(failure) +
                mapOf(
                    "attempt_id" to attemptId.toString(),
                    "elapsed_ms" to start?.let { (latest.elapsedMs - it.elapsedMs).coerceAtLeast(0) },
                )
            val report = AdFailureReport(AdDiagnosticFields.filter(fields))
            // capture runs only when the store reserves the '|'-joined fingerprint.
            if (store.reserveReport(report.fingerprint.joinToString("|"))) capture(report)
        } catch (_: Exception) {
            // Reporting failures are ignored.
        }
    }

    override fun recordFailure(attemptId: UUID, failure: AdFailureDetails) {
        store.recordFailure(attemptId, failure)
    }

    override fun link(attemptId: UUID, operationId: UUID) = store.link(attemptId, operationId)

    override fun recordLoadStarted(operationId: UUID, trigger: AdLoadTrigger) =
        store.recordLoadStarted(operationId, trigger)

    override fun recordLoadSucceeded(operationId: UUID) = store.recordLoadSucceeded(operationId)

    override fun recordBannerLoaded(operationId: UUID, durationMs: Long?) =
        store.recordBannerLoaded(operationId, durationMs)

    override fun bannerResults() = store.bannerResults()

    // Returns the attempt id of the newest failed or timed-out entry as text, or null when there
    // is none.
    fun supportReference(): String? = supportReferenceId(store.entries)?.toString()

    private fun supportReferenceId(entries: List<AdDiagnosticEntry>): UUID? = entries
        .lastOrNull { it.event == AdDiagnosticEvent.APP_FAILED || it.event == AdDiagnosticEvent.APP_TIMED_OUT }
        ?.attemptId

    fun exportText(): String {
        val entries = store.entries
        val reference = supportReferenceId(entries)
        // Holds the referenced attempt plus every relatedId on its entries, so linked operation
        // entries are exported too; it is empty when there is no reference.
        val related = reference
            ?.let { id -> setOf(id) + entries.filter { it.attemptId == id }.mapNotNull { it.relatedId } }
            .orEmpty()
        // Keeps the latest window plus every entry of the referenced attempt.
        val windowStart = (entries.size - EXPORT_WINDOW).coerceAtLeast(0)
        // Each row is flagged as related or not, and related rows are shielded from the first
        // trimming pass.
        val retained = entries
            .withIndex()
            .filter { (index, entry) -> index >= windowStart || entry.attemptId in related }
            .map { (_, entry) -> (entry.attemptId in related) to row(entry) }
        val environment = try {
            AdDiagnosticFields.filter(environment())
        } catch (_: Exception) {
            emptyMap()
        }
        val rows = retained
            .toMutableList<Pair<Boolean, JsonObject>>()
        var text = buildExportText(environment, emptyList())
        // Estimates the size as the empty envelope plus each row's UTF-8 bytes and one separator
        // byte per row.
        var size = text.toByteArray().size + rows.sumOf { it.second.toString().toByteArray().size + 1 }
        while (rows.isNotEmpty() && size > EXPORT_MAX_BYTES) {
            // Drops the oldest unrelated row; when only related rows remain, -1 is coerced to 0
            // and the oldest row goes.
            val removed = rows.indexOfFirst { !it.first }.coerceAtLeast(0)
            size -= rows.removeAt(removed).second.toString().toByteArray().size + 1
        }
        text = buildExportText(environment, rows.map { it.second })
        // Then checks the exact encoded text, dropping front rows whatever their flag until it
        // fits EXPORT_MAX_BYTES (32768) or no rows remain.
        while (rows.isNotEmpty() && text.toByteArray().size > EXPORT_MAX_BYTES) {
            rows.removeAt(0)
            text = buildExportText(environment, rows.map { it.second })
        }
        return text
    }

    private fun buildExportText(
        environment: Map<String, Any>,
        events: List<JsonObject>,
    ): String = buildJsonObject {
        put("schema", 2)
        put("environment", json(environment))
        put(
            "events",
            JsonArray(events),
        )
    }.toString()

    private fun row(entry: AdDiagnosticEntry) = buildJsonObject {
        put("attempt_id", entry.attemptId.toString())
        put("event", entry.event.name)
        put("timestamp_ms", entry.timestampMs)
        put(
            "build",
            json(
                AdDiagnosticFields.filter(
                    mapOf(
                        "app_version" to entry.appVersion,
                        "app_build" to entry.build,
                    ),
                ),
            ),
        )
        // operation_id is present only when the entry has a relatedId.
        entry.relatedId?.let { put("operation_id", it.toString()) }
        val trimmed = AdDiagnosticExportFields.filter(
            mapOf(
                "trigger" to entry.trigger?.name,
                "duration_ms" to entry.durationMs,
            ),
        )
        json(trimmed).forEach { (key, value) -> put(key, value) }
        // The failure object merges report fields with the export-only response_id and
        // adapter_count, each passed through its own filter.
        entry.failure?.let {
            put(
                "failure",
                json(
                    AdDiagnosticFields.filter(sentryFailureFields(it)) +
                        AdDiagnosticExportFields.filter(exportFailureFields(it)),
                ),
            )
        }
    }

    // Reads a sanitized copy; null properties are omitted and enum values are written by name.
    private fun sentryFailureFields(failure: AdFailureDetails): Map<String, Any> {
        val sanitized = failure.sanitized()
        return buildMap {
            put("stage", sanitized.stage.name)
            put("kind", sanitized.kind.name)
            sanitized.domain?.let { put("domain", it) }
            sanitized.code?.let { put("code", it) }
            sanitized.sdkVersion?.let { put("sdk_version", it) }
            sanitized.causeDomain?.let { put("cause_domain", it) }
            sanitized.causeCode?.let { put("cause_code", it) }
            sanitized.timeoutPhase?.let { put("timeout_phase", it.name) }
            sanitized.hostLifecycle?.let { put("host_lifecycle", it.name) }
            sanitized.presentationState?.let { put("presentation_state", it.name) }
            sanitized.messageCategory?.let { put("message_category", it.name) }
            sanitized.causeMessageCategory?.let { put("cause_message_category", it.name) }
            sanitized.httpStatus?.let { put("http_status", it) }
            sanitized.loadDurationMs?.let { put("load_duration_ms", it) }
            sanitized.adapterLatencyMs?.let { put("adapter_latency_ms", it) }
            sanitized.adapterErrorCode?.let { put("adapter_error_code", it) }
        }
    }

    private fun exportFailureFields(failure: AdFailureDetails): Map<String, Any> {
        val sanitized = failure.sanitized()
        return buildMap {
            sanitized.responseId?.let { put("response_id", it.name) }
            sanitized.adapterCount?.let { put("adapter_count", it) }
        }
    }

    // Encodes only String and Number values; values of any other type are silently dropped.
    private fun json(values: Map<String, Any>) =
        buildJsonObject {
            values.forEach { (key, value) ->
                when (value) {
                    is String -> put(key, value)
                    is Number -> put(key, value)
                }
            }
        }

    private companion object {
        /**
         * Sets the cap on encoded export size and how many of the newest entries are kept before
         * trimming.
         */
        const val EXPORT_MAX_BYTES = 32 * 1024
        const val EXPORT_WINDOW = 128
    }
}
