/*
 * Decides whether a diagnostic event, held as a nested map, is kept, and returns a scrubbed copy
 * of the events it keeps. `filter` keeps an event only if it has an exception entry with a
 * non-blank type or value, or has level error or fatal. It then picks one message text, drops the
 * event if an ignored pattern matches it, and may set a fingerprint. Finally it rebuilds the copy
 * without identifying fields, passing free text through `diagnosticText` and paths through
 * `diagnosticUrl`. The companion helpers do the URL, email and bearer-token masking and turn loose
 * maps into string-keyed ones.
 */
package io.elvero.enginesimulator.app

import java.net.URI
import java.net.URISyntaxException

/**
 * Both lists are tested with containsMatchIn, so a pattern only has to match part of the message.
 * In `fingerprintRules`, the first rule whose regex matches decides the fingerprint, so the order
 * of the rules matters.
 */
internal class DiagnosticEventPolicy(
    private val ignoredPatterns: List<Regex> = emptyList(),
    private val fingerprintRules: List<Pair<Regex, String>> = emptyList(),
) {
    // Returns null when the event should be dropped, otherwise a copy stripped of personal data.
    fun filter(event: Map<String, Any?>, originalMessage: String? = null): Map<String, Any?>? {
        // If `exception` is not a map, this is null and the exception block further down is left
        // unchanged.
        val exception = stringMap(event["exception"])
        val values = exception?.get("values") as? List<*>
        val firstException = values?.firstOrNull()?.let(::stringMap)
        // An empty or missing values list counts as having no exception. For example, one entry
        // with a blank type and no value still gives false.
        val hasException = values?.any {
            val entry = stringMap(it)
            !(entry?.get("type") as? String).isNullOrBlank() ||
                !(entry?.get("value") as? String).isNullOrBlank()
        } == true
        val level = event["level"] as? String
        // The comparison ignores case, so "Error" is kept, while a null or "warning" level gives
        // false.
        val isError = level.equals("error", true) || level.equals("fatal", true)
        if (!hasException && !isError) return null

        val rawMessage = event["message"]
        // The first source that is present wins, in the order written. The message is taken from
        // the raw text, before any scrubbing, so ignore and fingerprint patterns see the
        // unfiltered message.
        val message = originalMessage
            ?: rawMessage as? String
            ?: stringMap(rawMessage)?.get("formatted") as? String
            ?: stringMap(rawMessage)?.get("message") as? String
            ?: firstException?.get("value") as? String

        // When no message can be found, the event is never dropped here.
        if (message != null && ignoredPatterns.any { it.containsMatchIn(message) }) return null

        // This is a new top-level map. Nested parts that change are replaced with newly built
        // maps, so the maps inside `event` are never written to.
        val filtered = event.toMutableMap()
        val fingerprint = message?.let { actual ->
            fingerprintRules.firstOrNull { it.first.containsMatchIn(actual) }
        }
        // Any existing fingerprint is replaced by a one-element list holding the rule's string.
        if (fingerprint != null) filtered["fingerprint"] = listOf(fingerprint.second)
        // The whole user object is replaced, which drops every other user field.
        filtered["user"] = mapOf("ip_address" to null)
        filtered.remove("server_name")
        filtered.remove("extra")
        filtered.remove("breadcrumbs")
        // Only url and method survive, and every other request key is discarded. A request that is
        // not a map is left as it is.
        stringMap(filtered["request"])?.let { request ->
            filtered["request"] = mutableMapOf<String, Any?>().apply {
                (request["url"] as? String)?.let { put("url", diagnosticUrl(it)) }
                (request["method"] as? String)?.let { put("method", it) }
            }
        }
        (filtered["message"] as? String)?.let { filtered["message"] = diagnosticText(it) }
        // Only the message and formatted keys are rebuilt, and any other keys of a map message are
        // lost.
        stringMap(filtered["message"])?.let { map ->
            filtered["message"] = buildMap {
                (map["message"] as? String)?.let { put("message", diagnosticText(it)) }
                (map["formatted"] as? String)?.let { put("formatted", diagnosticText(it)) }
            }
        }
        // If the message is missing, it becomes diagnosticText(""), which is an empty string.
        stringMap(filtered["logentry"])?.let { map ->
            filtered["logentry"] = mapOf(
                "message" to diagnosticText(map["message"] as? String ?: ""),
            )
        }
        (filtered["transaction"] as? String)?.let { filtered["transaction"] = diagnosticText(it) }
        // Tags whose values are not strings are removed rather than kept.
        stringMap(filtered["tags"])?.let { map ->
            filtered["tags"] = map.mapNotNull { (key, value) ->
                (value as? String)?.let { key to diagnosticText(it) }
            }.toMap()
        }
        // Exception entries that are not maps are dropped. The stacktrace is copied even when it
        // has no frames list.
        if (exception != null && values != null) {
            filtered["exception"] = exception.toMutableMap().also { ex ->
                ex["values"] = values.mapNotNull { item ->
                    val map = stringMap(item)?.toMutableMap() ?: return@mapNotNull null
                    (map["value"] as? String)?.let { map["value"] = diagnosticText(it) }
                    stringMap(map["stacktrace"])?.let { stack ->
                        map["stacktrace"] = stack.toMutableMap().also { mutableStack ->
                            (stack["frames"] as? List<*>)?.let { frames ->
                                mutableStack["frames"] = frames.mapNotNull { frame ->
                                    val frameMap = stringMap(frame)?.toMutableMap()
                                        ?: return@mapNotNull null
                                    (frameMap["filename"] as? String)?.let {
                                        frameMap["filename"] = diagnosticUrl(it)
                                    }
                                    (frameMap["abs_path"] as? String)?.let {
                                        frameMap["abs_path"] = diagnosticUrl(it)
                                    }
                                    // Each kept frame loses only vars, and its filename and
                                    // abs_path lose their query and fragment.
                                    frameMap.remove("vars")
                                    frameMap
                                }
                            }
                        }
                    }
                    map
                }
            }
        }
        // This works like the exception frames, but a thread's stacktrace is only rebuilt when it
        // has a frames list.
        stringMap(filtered["threads"])?.let { threads ->
            (threads["values"] as? List<*>)?.let { values ->
                filtered["threads"] = threads.toMutableMap().also { mutableThreads ->
                    mutableThreads["values"] = values.mapNotNull { thread ->
                        val map = stringMap(thread)?.toMutableMap() ?: return@mapNotNull null
                        stringMap(map["stacktrace"])?.let { stacktrace ->
                            (stacktrace["frames"] as? List<*>)?.let { frames ->
                                map["stacktrace"] = stacktrace.toMutableMap().also { mutableStack ->
                                    mutableStack["frames"] = frames.mapNotNull { frame ->
                                        val frameMap = stringMap(frame)?.toMutableMap()
                                            ?: return@mapNotNull null
                                        (frameMap["filename"] as? String)?.let {
                                            frameMap["filename"] = diagnosticUrl(it)
                                        }
                                        (frameMap["abs_path"] as? String)?.let {
                                            frameMap["abs_path"] = diagnosticUrl(it)
                                        }
                                        frameMap.remove("vars")
                                        frameMap
                                    }
                                }
                            }
                        }
                        map
                    }
                }
            }
        }
        // Only the app, os and device contexts are kept, each with just its listed fields, and all
        // other contexts are dropped. For example, os {name, version, locale} becomes os {name,
        // version}.
        stringMap(filtered["contexts"])?.let { contexts ->
            val allowed = allowedContexts.mapNotNull { (key, fields) ->
                stringMap(contexts[key])?.let { context ->
                    key to context.filterKeys { it in fields }
                }
            }.toMap()
            filtered["contexts"] = allowed + (
                stringMap(contexts["ad_failure"])?.let {
                    // ad_failure is the one extra context allowed through, after its own filter
                    // has run.
                    mapOf("ad_failure" to AdDiagnosticFields.filter(it))
                } ?: emptyMap()
                )
        }
        return filtered
    }

    companion object {
        private val allowedContexts = mapOf(
            "app" to setOf(
                "app_identifier",
                "app_name",
                "app_version",
                "app_build",
                "app_start_time",
                "in_foreground",
            ),
            "os" to setOf("name", "version", "build", "kernel_version", "rooted"),
            "device" to setOf(
                "brand",
                "family",
                "model",
                "model_id",
                "arch",
                "memory_size",
                "screen_width_pixels",
                "screen_height_pixels",
            ),
        )
        /**
         * A match ends at whitespace, a quote or an angle bracket, so a URL written inside quotes
         * stops at the closing quote.
         */
        private val urlPattern = Regex(
            """(?:https?|intoss(?:-private)?)://[^\s"'<>]+""",
            RegexOption.IGNORE_CASE,
        )
        private val emailPattern = Regex(
            """[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}""",
            RegexOption.IGNORE_CASE,
        )
        /**
         * The matched text keeps a capitalised "Bearer" even when the input said "bearer".
         */
        private val bearerPattern = Regex(
            """\bBearer\s+[A-Z0-9._~+/-]+""",
            RegexOption.IGNORE_CASE,
        )

        // Keeps only scheme, host, port and path of a URL.
        fun diagnosticUrl(value: String): String {
            // If parsing fails, the value falls back to stripping the query and fragment as plain
            // text.
            val uri = try {
                URI(value)
            } catch (e: IllegalArgumentException) {
                null
            } catch (e: URISyntaxException) {
                null
            } ?: return beforeQuery(value)
            if (uri.scheme.isNullOrEmpty() || uri.host.isNullOrEmpty()) return beforeQuery(value)
            return try {
                URI(
                    uri.scheme,
                    null,
                    uri.host,
                    uri.port,
                    uri.path.ifEmpty { "/" },
                    null,
                    null,
                ).toString()
            } catch (e: IllegalArgumentException) {
                beforeQuery(value)
            } catch (e: URISyntaxException) {
                beforeQuery(value)
            }
        }

        /**
         * URLs are reduced first, then emails become [Filtered], then bearer tokens are masked.
         * This order means user info inside a URL is already gone before the email pattern runs.
         */
        fun diagnosticText(value: String): String {
            return value
                .replace(urlPattern) { diagnosticUrl(it.value) }
                .replace(emailPattern, "[Filtered]")
                .replace(bearerPattern, "Bearer [Filtered]")
        }

        private fun beforeQuery(value: String): String {
            // For example, "a/b?x#y" becomes "a/b", and "a#f?q" becomes "a".
            return value.substringBefore('?').substringBefore('#')
        }

        /**
         * Entries whose keys are not strings are dropped, and any value that is not a map gives
         * null.
         */
        private fun stringMap(value: Any?): Map<String, Any?>? {
            val source = value as? Map<*, *> ?: return null
            return source.mapNotNull { (key, value) ->
                (key as? String)?.let { it to value }
            }.toMap()
        }
    }
}
