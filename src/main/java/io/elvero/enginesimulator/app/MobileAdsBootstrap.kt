package io.elvero.enginesimulator.app

/**
 * Configures Google Mobile Ads before its first initialization and
 * initializes it only once; a failed step may be retried.
 */
class MobileAdsBootstrap(
    private val setMaxAdContentRating: (String) -> Unit,
    private val initialize: () -> Unit,
) {
    private var configured = false
    private var started = false

    fun configure() {
        if (configured) return
        // Set before the call so a re-entrant call returns early; cleared on failure so the next
        // call retries.
        configured = true
        try {
            setMaxAdContentRating(MAX_AD_CONTENT_RATING)
        } catch (error: Exception) {
            configured = false
            throw error
        }
    }

    fun startIfNeeded() {
        // Runs on every start so the rating is applied before initialize.
        configure()
        if (started) return
        started = true
        try {
            initialize()
        } catch (error: Exception) {
            started = false
            throw error
        }
    }

    companion object {
        const val MAX_AD_CONTENT_RATING = "G"
    }
}
