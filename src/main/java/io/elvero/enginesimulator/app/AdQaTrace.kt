package io.elvero.enginesimulator.app

/**
 * A trace point for ad-lifecycle events during device QA.
 */
internal object AdQaTrace {
    private const val TAG = "EngineSimAdQA"

    /** A stable event vocabulary; SDK and error messages are intentionally never included. */
    internal enum class Event {
        UMP_UPDATE_START,
        UMP_UPDATE_DONE,
        UMP_UPDATE_FAILED,
        UMP_FORM_DONE,
        LOAD_START,
        LOAD_SUCCESS,
        LOAD_FAILED,
        WATCH_REQUEST,
        SHOW_REQUEST,
        SHOWN,
        IMPRESSION,
        EARNED,
        DISMISSED,
        SHOW_FAILED,
        MODEL_FAILED,
        MODEL_TIMED_OUT,
        MODEL_CANCELLED,
        ENGINE_CONFIRMED,
        ENGINE_PERSISTED,
        ENGINE_PERSIST_FAILED,
        BANNER_LOAD_START,
        BANNER_LOADED,
        BANNER_FAILED,
        BANNER_DETACHED,
    }

    /**
     * Only an enum event and an optional numeric code can be passed in, so no free-form SDK or
     * error text can reach a trace.
     */
    fun record(event: Event, errorCode: Int? = null) {
    }
}
