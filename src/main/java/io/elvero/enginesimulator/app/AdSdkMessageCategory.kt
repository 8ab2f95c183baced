package io.elvero.enginesimulator.app

/**
 * A fixed vocabulary for SDK failure text, so diagnostics carry a category name instead of the
 * SDK's own wording, which may vary.
 */
enum class AdSdkMessageCategory {
    EMPTY,
    INTERNAL_GENERIC,
    CONNECT_DNS,
    CONNECT_TIMEOUT,
    CONNECT_REFUSED,
    CONNECT_UNREACHABLE,
    CONNECT_TLS,
    CONNECT_RESET,
    CONNECT_OTHER,
    HTTP_STATUS,
    INVALID_RESPONSE,
    REQUEST_BUILD,
    JS_ENGINE,
    JS_LOADED_TIMEOUT,
    SDK_TIMEOUT,
    NETWORK_ERROR,
    SERVER_ERROR,
    NO_FILL,
    INVALID_REQUEST,
    THROTTLED,
    APP_ID_MISSING,
    AD_STATE,
    SHOW_NOT_READY,
    SHOW_NOT_FOREGROUND,
    SHOW_ADAPTER,
    SHOW_OTHER,
    OTHER,
}
