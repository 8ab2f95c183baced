package io.elvero.enginesimulator.app

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The ad diagnostics kept on the device, which the ad diagnostics dialog shows and shares: the
 * latest [MAX_ENTRIES] entries, rewritten to [file] after each change (in memory only without a
 * file), and the report reservations, limited by an [AdReportLimiter] beside it.
 */
class AdDiagnosticStore(
    private val file: File? = null,
    private val appVersion: String,
    private val buildNumber: String,
    private val clock: () -> Long,
) {
    private val limiter = AdReportLimiter(file?.resolveSibling("report-limits.json"), System::currentTimeMillis)
    private var stored: List<AdDiagnosticEntry> = try {
        file?.takeIf { it.isFile }
            ?.let { Json.parseToJsonElement(it.readText()).jsonArray }
            ?.mapNotNull { row -> runCatching { row.jsonObject.entry() }.getOrNull() }
            .orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

    val entries: List<AdDiagnosticEntry>
        @Synchronized get() = stored

    fun record(event: AdDiagnosticEvent, attemptId: UUID) = add(attemptId, event)

    fun recordFailure(attemptId: UUID, failure: AdFailureDetails) =
        add(attemptId, AdDiagnosticEvent.SDK_FAILED, failure = failure)

    fun link(attemptId: UUID, operationId: UUID) =
        add(attemptId, AdDiagnosticEvent.OPERATION_LINKED, relatedId = operationId)

    fun recordLoadStarted(operationId: UUID, trigger: AdLoadTrigger) =
        add(operationId, AdDiagnosticEvent.LOAD_STARTED, trigger = trigger)

    fun recordLoadSucceeded(operationId: UUID) = add(operationId, AdDiagnosticEvent.LOAD_SUCCEEDED)

    fun recordBannerLoaded(operationId: UUID, durationMs: Long?) =
        add(operationId, AdDiagnosticEvent.BANNER_LOADED, durationMs = durationMs)

    fun bannerResults(): List<AdDiagnosticEntry> = entries.filter { it.isBannerResult() }

    fun reserveReport(key: String): Boolean = limiter.reserve(key)

    @Synchronized
    private fun add(
        attemptId: UUID,
        event: AdDiagnosticEvent,
        failure: AdFailureDetails? = null,
        relatedId: UUID? = null,
        trigger: AdLoadTrigger? = null,
        durationMs: Long? = null,
    ) {
        stored = (
            stored + AdDiagnosticEntry(
                attemptId, event, System.currentTimeMillis(), clock(), appVersion, buildNumber,
                failure, relatedId, trigger, durationMs,
            )
            ).takeLast(MAX_ENTRIES)
        try {
            file?.let {
                it.parentFile?.mkdirs()
                it.writeText(JsonArray(stored.map { entry -> entry.json() }).toString())
            }
        } catch (e: Exception) {
            // Diagnostics are best effort: the entry stays in memory.
        }
    }

    private fun AdDiagnosticEntry.json() = buildJsonObject {
        put("attempt_id", attemptId.toString())
        put("event", event.name)
        put("timestamp_ms", timestampMs)
        put("elapsed_ms", elapsedMs)
        put("app_version", appVersion)
        put("build", build)
        relatedId?.let { put("related_id", it.toString()) }
        trigger?.let { put("trigger", it.name) }
        durationMs?.let { put("duration_ms", it) }
        failure?.let { details ->
            put(
                "failure",
                buildJsonObject {
                    mapOf(
                        "stage" to details.stage, "domain" to details.domain, "code" to details.code,
                        "sdk_version" to details.sdkVersion, "cause_domain" to details.causeDomain,
                        "cause_code" to details.causeCode, "kind" to details.kind,
                        "timeout_phase" to details.timeoutPhase, "host_lifecycle" to details.hostLifecycle,
                        "presentation_state" to details.presentationState,
                        "message_category" to details.messageCategory,
                        "cause_message_category" to details.causeMessageCategory,
                        "http_status" to details.httpStatus, "load_duration_ms" to details.loadDurationMs,
                        "response_id" to details.responseId, "adapter_count" to details.adapterCount,
                        "adapter_latency_ms" to details.adapterLatencyMs,
                        "adapter_error_code" to details.adapterErrorCode,
                    ).forEach { (key, value) ->
                        when (value) {
                            null -> Unit
                            is Number -> put(key, value)
                            else -> put(key, value.toString())
                        }
                    }
                },
            )
        }
    }

    private fun JsonObject.entry(): AdDiagnosticEntry {
        fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.contentOrNull
        fun JsonObject.int(key: String) = get(key)?.jsonPrimitive?.intOrNull
        fun JsonObject.long(key: String) = get(key)?.jsonPrimitive?.longOrNull
        return AdDiagnosticEntry(
            attemptId = UUID.fromString(text("attempt_id")),
            event = AdDiagnosticEvent.valueOf(text("event")!!),
            timestampMs = long("timestamp_ms")!!,
            elapsedMs = long("elapsed_ms")!!,
            appVersion = text("app_version")!!,
            build = text("build")!!,
            failure = get("failure")?.jsonObject?.run {
                AdFailureDetails(
                    stage = AdFailureStage.valueOf(text("stage")!!),
                    domain = text("domain"),
                    code = int("code"),
                    sdkVersion = text("sdk_version"),
                    causeDomain = text("cause_domain"),
                    causeCode = int("cause_code"),
                    kind = AdFailureKind.valueOf(text("kind")!!),
                    timeoutPhase = text("timeout_phase")?.let(AdTimeoutPhase::valueOf),
                    hostLifecycle = text("host_lifecycle")?.let(AdHostLifecycle::valueOf),
                    presentationState = text("presentation_state")?.let(AdPresentationState::valueOf),
                    messageCategory = text("message_category")?.let(AdSdkMessageCategory::valueOf),
                    causeMessageCategory = text("cause_message_category")?.let(AdSdkMessageCategory::valueOf),
                    httpStatus = int("http_status"),
                    loadDurationMs = long("load_duration_ms"),
                    responseId = text("response_id")?.let(AdIdPresence::valueOf),
                    adapterCount = int("adapter_count"),
                    adapterLatencyMs = long("adapter_latency_ms"),
                    adapterErrorCode = int("adapter_error_code"),
                )
            },
            relatedId = text("related_id")?.let(UUID::fromString),
            trigger = text("trigger")?.let(AdLoadTrigger::valueOf),
            durationMs = long("duration_ms"),
        )
    }

    private companion object {
        const val MAX_ENTRIES = 256
    }
}
