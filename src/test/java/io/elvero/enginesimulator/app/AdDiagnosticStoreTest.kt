/*
 * Tests ReportingAdDiagnostics over an AdDiagnosticStore: what a failed rewarded-ad attempt leaves
 * on disk and in the export, and which failures reach the capture callback. diagnostics builds one
 * with a fixed version and environment and a capture that appends to reports. Passing a null file
 * gives a store with no backing file.
 */
package io.elvero.enginesimulator.app

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AdDiagnosticStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val reports = mutableListOf<AdFailureReport>()

    /**
     * Each call opens a fresh store, so a second call on the same file reads back what the first
     * wrote.
     */
    private fun diagnostics(file: File?) = ReportingAdDiagnostics(
        AdDiagnosticStore(file, appVersion = "1.4.2", buildNumber = "20", clock = System::currentTimeMillis),
        environment = { mapOf("app_version" to "1.4.2", "os_api" to 35) },
        capture = { reports += it; true },
    )

    private val noFill = AdFailureDetails(
        stage = AdFailureStage.LOAD, domain = "com.google.android.gms.ads", code = 3, sdkVersion = "0.0.0",
        messageCategory = AdSdkMessageCategory.NO_FILL, responseId = AdIdPresence.ABSENT, adapterCount = 0,
    )

    @Test
    fun failedAttemptIsKeptOnDiskAndExportedWithinTheSizeLimit() {
        val file = File(folder.root, "reward-diagnostics/events.json")
        val attempt = UUID.randomUUID()
        diagnostics(file).apply {
            // Two hundred unrelated failures come first, so the export has to trim old rows to
            // stay within 32 KiB while keeping the latest attempt.
            repeat(200) { recordFailure(UUID.randomUUID(), noFill) }
            record(AdDiagnosticEvent.REQUEST_STARTED, attempt)
            recordFailure(attempt, AdFailureDetails(stage = AdFailureStage.PRESENTATION, kind = AdFailureKind.EXCEPTION))
            record(AdDiagnosticEvent.APP_FAILED, attempt)
        }

        val reopened = diagnostics(file)
        // The store reopened from disk reports the last failed attempt as the support reference.
        assertEquals(attempt.toString(), reopened.supportReference())
        val export = reopened.exportText()
        assertTrue(export.toByteArray().size <= 32 * 1024)
        val rows = Json.parseToJsonElement(export).jsonObject.getValue("events").jsonArray
            .map { it.jsonObject }
            .filter { it.getValue("attempt_id").jsonPrimitive.content == attempt.toString() }
        // The attempt's failure is exported as SDK_FAILED, between its start and the app's
        // failure.
        assertEquals(listOf("REQUEST_STARTED", "SDK_FAILED", "APP_FAILED"), rows.map { it.getValue("event").jsonPrimitive.content })
    }

    @Test
    fun onlyUnrewardedFailuresOtherThanNoFillAreReportedOncePerFingerprint() {
        val diagnostics = diagnostics(null)
        fun attempt(failure: AdFailureDetails, rewarded: Boolean = false) {
            val attempt = UUID.randomUUID()
            val operation = UUID.randomUUID()
            diagnostics.record(AdDiagnosticEvent.REQUEST_STARTED, attempt)
            // Linking maps the operation id to the attempt, so a failure recorded under the
            // operation counts for that attempt.
            diagnostics.link(attempt, operation)
            diagnostics.recordFailure(operation, failure)
            if (rewarded) diagnostics.record(AdDiagnosticEvent.LATE_REWARD_ACCEPTED, attempt)
            diagnostics.record(AdDiagnosticEvent.APP_FAILED, attempt)
        }
        val internalError = noFill.copy(code = 0, messageCategory = AdSdkMessageCategory.INTERNAL_GENERIC)

        // No fill is not reported, and the rewarded internal error is not reported either. The
        // first unrewarded internal error is reported, while the second shares its fingerprint and
        // is dropped, which is why reports holds a single entry.
        attempt(noFill)
        attempt(internalError, rewarded = true)
        attempt(internalError)
        attempt(internalError)

        assertEquals(listOf("rewarded-ad-failure", "LOAD", "SDK_ERROR", "com.google.android.gms.ads", "0", "cause_code",
            "message_category", "INTERNAL_GENERIC"), reports.single().fingerprint)
    }
}
