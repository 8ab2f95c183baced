package io.elvero.enginesimulator.app

/**
 * Why an ad load was started; each constant names the cause, not the result.
 */
enum class AdLoadTrigger {
    /** A silent background load ahead of any request. */
    PRELOAD,

    /** The player explicitly asked for an ad. */
    SHOW,

    /** A retry after a failed load. */
    RETRY,

    /** A refresh of expired inventory. */
    EXPIRY_REFRESH,

    /** The player explicitly opened privacy options. */
    PRIVACY_OPTIONS,

    /** The host opened a prompt. */
    PROMPT_OPEN,
}
