package io.elvero.enginesimulator.app

import io.sentry.Sentry

/**
 * Reports a nonzero core error [code] to Sentry as an [EscoreCoreError] when Sentry is enabled; a zero code is a
 * no-op.
 */
internal fun captureCoreErrorWithSentry(code: Int) {
    // Zero means no error. The isEnabled check skips building the exception when Sentry is off.
    if (code != 0 && Sentry.isEnabled()) {
        Sentry.captureException(EscoreCoreError(code))
    }
}
