/*
 * Abstracts ad consent: callers check whether ads may be requested, prepare consent first and show
 * privacy options on demand, while optional members default to no-ops or false.
 */
package io.elvero.enginesimulator.app

import java.util.UUID

interface AdConsentGateway {
    val canRequestAds: Boolean
    val privacyOptionsRequired: Boolean
    val consentSurfaceVisible: Boolean get() = false
    val consentUpdateFailed: Boolean get() = false

    fun setConsentSurfaceListener(listener: ((Boolean) -> Unit)?) = Unit

    /**
     * The default ignores the id and delegates to the plain prepare.
     */
    fun prepare(operationId: UUID, onComplete: () -> Unit) {
        prepare(onComplete)
    }

    fun prepare(onComplete: () -> Unit)

    fun showPrivacyOptions(onComplete: () -> Unit)

    fun abandonPreparation() = Unit
}
