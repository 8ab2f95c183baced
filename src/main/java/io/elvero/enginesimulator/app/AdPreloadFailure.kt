package io.elvero.enginesimulator.app

/**
 * Coarse reason a preload failed; OTHER covers everything not listed here.
 */
enum class AdPreloadFailure {
    /** No ad was available to load. */
    NO_INVENTORY,

    /** Consent has not been resolved yet. */
    CONSENT,

    /** Any other load failure. */
    OTHER,
}
