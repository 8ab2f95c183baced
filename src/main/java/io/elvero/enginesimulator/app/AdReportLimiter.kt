/*
 * Keeps a small file-backed record of report keys so each key is reserved at most once an hour and
 * at most five reservations stand within a day. The record is read once at construction; each
 * reserve call prunes old entries, checks both limits, appends the key, and rewrites the whole
 * file through a temporary file and a move.
 */
package io.elvero.enginesimulator.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * A diagnostic rate guard. The durable record stores only a key and a timestamp per reservation.
 */
internal class AdReportLimiter(
    private val file: File?,
    private val nowMs: () -> Long,
) {
    /**
     * A missing file, a directory, or a file over 16 KiB loads as an empty list, and only the last
     * five rows are kept.
     */
    private var reservations: List<Pair<String, Long>> = try {
        file
            ?.takeIf { existing ->
                existing.isFile && existing.length() <= 16L * 1024L
            }
            ?.let {
                // Malformed JSON or a row without "key" or "at" throws and falls into the catch
                // below, so the limiter starts empty.
                Json.parseToJsonElement(it.readText())
                    .jsonArray
                    .map { item ->
                        val row = item.jsonObject
                        row.getValue("key").jsonPrimitive.content to
                            row.getValue("at").jsonPrimitive.long
                    }
                    .takeLast(5)
            }
            .orEmpty()
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Locking keeps prune, check, append and write as one step per instance, so two callers cannot
     * both pass the limit checks.
     */
    @Synchronized
    fun reserve(key: String): Boolean {
        val now = nowMs()
        // Prune first so a long-past burst cannot suppress future diagnostics.
        reservations = reservations.filter { now - it.second <= 86_400_000L }
        // Five entries within the 86,400,000 ms (24 h) window block every key, new ones included.
        if (reservations.size >= 5) return false
        // The same key is refused for 3,600,000 ms, inclusive: reserved at 0, it is refused at
        // 3,600,000 and accepted at 3,600,001. Keys are cut to 512 characters here and on append,
        // so comparison and storage use the same form.
        if (reservations.any {
                it.first == key.take(512) && now - it.second <= 3_600_000L
            }
        ) {
            return false
        }
        reservations = reservations + (key.take(512) to now)
        file?.let {
            try {
                val directory = it.toPath().parent
                Files.createDirectories(directory)
                // The temporary file sits in the target's directory, so the atomic move stays on
                // one file store.
                val temporary = Files.createTempFile(directory, "ad-limits-", ".tmp")
                try {
                    Files.write(
                        temporary,
                        JsonArray(
                            reservations.map { (reportKey, attemptedAt) ->
                                buildJsonObject {
                                    put("key", reportKey)
                                    put("at", attemptedAt)
                                }
                            }
                        ).toString().toByteArray(Charsets.UTF_8),
                    )
                    Files.move(
                        temporary,
                        it.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } finally {
                    // After a successful move the temporary path is gone and this does nothing;
                    // after a failed write or move it removes the leftover.
                    Files.deleteIfExists(temporary)
                }
            } catch (e: Exception) {
                // Fail closed when the reservation cannot be persisted.
                return false
            }
        }
        // With a null file the reservation is kept in memory only and still succeeds.
        return true
    }
}
