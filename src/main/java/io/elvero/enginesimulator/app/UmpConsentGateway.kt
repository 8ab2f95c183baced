/*
 * Runs the consent flow of the User Messaging Platform. prepare asks for a consent info update on
 * the current activity. When the consent status is REQUIRED, it loads and shows the consent form,
 * and finish then runs every queued completion. Calls to prepare during a request only queue their
 * callback in waiting, with refreshing marking that a request is in flight. abandonPreparation
 * advances epoch, so callbacks from the abandoned request return early, and drops the queue. Each
 * failure is recorded to diagnostics and still completes the waiting callers, except when
 * requestConsentInfoUpdate itself throws.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.UUID

/**
 * Consent gateway backed by Google's User Messaging Platform. The request host may be absent, in
 * which case preparation completes immediately. Calls made while an update is in flight share it
 * and all complete when it finishes.
 */
internal class UmpConsentGateway(
    private val context: Context,
    private val host: ActivityPresentationHost,
    private val diagnostics: AdDiagnosticRecording,
) : AdConsentGateway {

    // Refreshed after each consent update and after the privacy options form closes.
    override var privacyOptionsRequired by mutableStateOf(false)
        private set
    /**
     * The custom setter calls surfaceListener on every assignment, even when the value does not
     * change, so the listener sees true before a form shows and false once it closes or fails.
     */
    override var consentSurfaceVisible: Boolean = false
        private set(value) {
            field = value
            surfaceListener?.invoke(value)
        }
    /**
     * Only the update-failure callback sets this, and only a successful update clears it; starting
     * a new request leaves the old value in place.
     */
    override var consentUpdateFailed: Boolean = false
        private set
    /**
     * Read from the consent information on each access rather than cached.
     */
    override val canRequestAds: Boolean get() = information.canRequestAds()

    /**
     * Invoked right after consentSurfaceVisible becomes true and before either the consent form or
     * the privacy options form is shown.
     */
    var onWillPresent: (() -> Unit)? = null

    private val information = UserMessagingPlatform.getConsentInformation(context)
    private var surfaceListener: ((Boolean) -> Unit)? = null
    /**
     * Completions queued by prepare; finish runs them and abandonPreparation discards them.
     */
    private val waiting = mutableListOf<() -> Unit>()
    /**
     * True from the start of a request until finish or abandonPreparation runs; while it is true,
     * prepare only queues.
     */
    private var refreshing = false
    // Advancing the epoch fences every callback captured by an abandoned request.
    private var epoch = 0L

    override fun setConsentSurfaceListener(listener: ((Boolean) -> Unit)?) {
        surfaceListener = listener
    }

    /**
     * Each call gets a fresh random operation id, which labels any diagnostics it records.
     */
    override fun prepare(onComplete: () -> Unit) = prepare(UUID.randomUUID(), onComplete)

    /**
     * With no activity, onComplete runs at once, even if a request is already in flight, and is
     * never queued.
     */
    override fun prepare(operationId: UUID, onComplete: () -> Unit) {
        // No activity can host UMP, so complete right away.
        val activity = host.current ?: return onComplete()
        // Every call made during one request completes when that request finishes.
        waiting.add(onComplete)
        // A caller that joins a running request only queues; failures are recorded under the
        // operationId of the call that started the request, because the callbacks captured that
        // id.
        if (refreshing) return
        refreshing = true
        // Captured so every callback can detect abandonment. For example, a request starts at
        // epoch 3, abandonPreparation moves epoch to 4, and the late callbacks see 3 != 4 and
        // return.
        val requestEpoch = epoch
        AdQaTrace.record(AdQaTrace.Event.UMP_UPDATE_START)
        val parameters = ConsentRequestParameters.Builder().build()
        try {
            // If this call throws, the catch below clears waiting, including this call's
            // onComplete, so no queued completion runs.
            information.requestConsentInfoUpdate(
                activity,
                parameters,
                {
                    if (requestEpoch != epoch) return@requestConsentInfoUpdate
                    AdQaTrace.record(AdQaTrace.Event.UMP_UPDATE_DONE)
                    consentUpdateFailed = false
                    // Refreshed here so the value is current while the form is up; finish
                    // refreshes it again.
                    updatePrivacyOptions()
                    // Only a REQUIRED status leads to a form; any other status goes straight to
                    // finish below.
                    if (information.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                        try {
                            // Load the form with the current activity, or the application context
                            // when none is available.
                            UserMessagingPlatform.loadConsentForm(
                                host.current ?: context,
                                { form ->
                                    if (requestEpoch != epoch) return@loadConsentForm
                                    // Read again because the hosting activity may have changed or
                                    // gone away while the form loaded.
                                    val formActivity = host.current
                                    if (formActivity == null) {
                                        // No activity to show the form on.
                                        finish(requestEpoch)
                                    } else {
                                        consentSurfaceVisible = true
                                        onWillPresent?.invoke()
                                        try {
                                            // The dismissal callback receives null when no error
                                            // occurred; in both cases it hides the surface and
                                            // completes the waiting calls.
                                            form.show(formActivity) { formError ->
                                                formError?.let {
                                                    diagnostics.recordFailureSafely(
                                                        operationId,
                                                        AdFailureDetails(
                                                            stage = AdFailureStage.CONSENT_FORM,
                                                            domain = "com.google.android.ump",
                                                            code = it.errorCode,
                                                        ),
                                                    )
                                                }
                                                AdQaTrace.record(AdQaTrace.Event.UMP_FORM_DONE)
                                                consentSurfaceVisible = false
                                                finish(requestEpoch)
                                            }
                                        } catch (exception: Exception) {
                                            // Resetting the surface and finishing here keeps the
                                            // waiting callers from hanging when show throws.
                                            diagnostics.recordFailureSafely(
                                                operationId,
                                                AdFailureDetails(
                                                    stage = AdFailureStage.CONSENT_FORM,
                                                    kind = AdFailureKind.EXCEPTION,
                                                ),
                                            )
                                            consentSurfaceVisible = false
                                            finish(requestEpoch)
                                        }
                                    }
                                },
                                { formError ->
                                    if (requestEpoch != epoch) return@loadConsentForm
                                    diagnostics.recordFailureSafely(
                                        operationId,
                                        AdFailureDetails(
                                            stage = AdFailureStage.CONSENT_FORM,
                                            domain = "com.google.android.ump",
                                            code = formError.errorCode,
                                        ),
                                    )
                                    AdQaTrace.record(AdQaTrace.Event.UMP_FORM_DONE)
                                    // A form load error does not set consentUpdateFailed; only a
                                    // failed consent info update does.
                                    finish(requestEpoch)
                                },
                            )
                        } catch (exception: Exception) {
                            diagnostics.recordFailureSafely(
                                operationId,
                                AdFailureDetails(
                                    stage = AdFailureStage.CONSENT_FORM,
                                    kind = AdFailureKind.EXCEPTION,
                                ),
                            )
                            finish(requestEpoch)
                        }
                        // Skips the finish below, because the form callbacks now own completion.
                        return@requestConsentInfoUpdate
                    }
                    finish(requestEpoch)
                },
                { error ->
                    if (requestEpoch != epoch) return@requestConsentInfoUpdate
                    diagnostics.recordFailureSafely(
                        operationId,
                        AdFailureDetails(
                            stage = AdFailureStage.CONSENT_UPDATE,
                            domain = "com.google.android.ump",
                            code = error.errorCode,
                        ),
                    )
                    AdQaTrace.record(AdQaTrace.Event.UMP_UPDATE_FAILED)
                    consentUpdateFailed = true
                    // A failed update still completes every waiting call.
                    finish(requestEpoch)
                },
            )
        } catch (exception: Exception) {
            // Advances epoch so any callback from this request is ignored, then reports the
            // failure to the caller.
            abandonPreparation()
            throw AdOperationException(AdFailureStage.CONSENT_UPDATE)
        }
    }

    // Drops pending completions and fences the callbacks of the in-flight request.
    override fun abandonPreparation() {
        // Does nothing when no request is running, so epoch changes only for a live request.
        if (!refreshing) return
        epoch++
        refreshing = false
        // Queued completions are dropped without being invoked.
        waiting.clear()
    }

    override fun showPrivacyOptions(onComplete: () -> Unit) {
        val activity = host.current
        // Completes at once with no surface change when privacy options are not required or no
        // activity is available.
        if (!privacyOptionsRequired || activity == null) return onComplete()
        val operationId = UUID.randomUUID()
        consentSurfaceVisible = true
        onWillPresent?.invoke()
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
                formError?.let {
                    diagnostics.recordFailureSafely(
                        operationId,
                        AdFailureDetails(
                            stage = AdFailureStage.CONSENT_OPTIONS,
                            domain = "com.google.android.ump",
                            code = it.errorCode,
                        ),
                    )
                }
                // Refreshed after the form closes because the user's choices may have changed the
                // requirement.
                updatePrivacyOptions()
                consentSurfaceVisible = false
                onComplete()
            }
        } catch (exception: Exception) {
            diagnostics.recordFailureSafely(
                operationId,
                AdFailureDetails(
                    stage = AdFailureStage.CONSENT_OPTIONS,
                    kind = AdFailureKind.EXCEPTION,
                ),
            )
            consentSurfaceVisible = false
            onComplete()
        }
    }

    /**
     * Ignores completions from a request that was abandoned after it started.
     */
    private fun finish(requestEpoch: Long) {
        if (requestEpoch != epoch) return
        updatePrivacyOptions()
        refreshing = false
        // Copies the queue and clears it before invoking anything, and refreshing is already
        // false. A completion that calls prepare again therefore starts a new request with a fresh
        // queue instead of being swept into this loop.
        val completions = waiting.toList()
        waiting.clear()
        completions.forEach { it.invoke() }
    }

    private fun updatePrivacyOptions() {
        privacyOptionsRequired =
            information.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }
}
