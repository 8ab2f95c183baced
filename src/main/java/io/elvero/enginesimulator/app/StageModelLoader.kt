/*
 * Loads one engine's model package off the main thread. load runs loadNow on the worker, turns
 * out-of-memory and runtime exceptions into failure codes, and posts the result to the main
 * executor. loadNow reads the index once and caches it. It then asks the gateway for the package's
 * file and lengths, bounds-checks those lengths, reads and inflates the file, and hands both byte
 * arrays to gateway.loadAsset. android wires this to the APK assets under models/, a daemon
 * single-thread worker and the main looper.
 */
package io.elvero.enginesimulator.app

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/** Reads, inflates and verifies model packages on the worker and posts each result once to the main executor. */
class StageModelLoader(
    private val gateway: StageModelGateway,
    private val files: StageModelFiles,
    private val worker: Executor,
    private val main: Executor,
) {
    /**
     * indexRead is kept separately so that a missing index, cached as null, is not read again by
     * later loads.
     */
    private val indexLock = Any()
    private var index: ByteArray? = null
    private var indexRead = false

    /**
     * done runs on the main executor, and a caught exception still produces a failure result.
     */
    fun load(engine: Int, done: (StageModelLoad) -> Unit) {
        worker.execute {
            val result = try {
                loadNow(engine)
            } catch (_: OutOfMemoryError) {
                StageModelLoad(engine, 0, StageModelAbi.FAILURE_MEMORY)
            } catch (_: RuntimeException) {
                StageModelLoad(engine, 0, StageModelAbi.FAILURE_MISSING)
            }
            main.execute { done(result) }
        }
    }

    /**
     * The lock keeps concurrent loads from reading the index twice when the worker executor runs
     * tasks in parallel.
     */
    private fun indexJson(): ByteArray? = synchronized(indexLock) {
        if (!indexRead) {
            index = files.read(INDEX_FILE, StageModelAbi.INDEX_MAX_BYTES)
            indexRead = true
        }
        index
    }

    internal fun loadNow(engine: Int): StageModelLoad {
        fun load(asset: Long, failure: Int) = StageModelLoad(engine, asset, failure)
        val indexJson = indexJson() ?: return load(0, StageModelAbi.FAILURE_MISSING)
        val info = gateway.packageInfo(engine, indexJson) ?: return load(0, StageModelAbi.FAILURE_INTEGRITY)
        // Both lengths must be positive and within their caps before any file is read; the raw cap
        // also keeps the later toInt exact.
        if (info.compressedLength !in 1L..StageModelAbi.COMPRESSED_MAX_BYTES.toLong() ||
                info.rawLength !in 1L..StageModelAbi.RAW_MAX_BYTES.toLong()
        ) {
            return load(0, StageModelAbi.FAILURE_INTEGRITY)
        }
        val compressed = files.read(info.file, StageModelAbi.COMPRESSED_MAX_BYTES)
                ?: return load(0, StageModelAbi.FAILURE_MISSING)
        // A file of any other size than the index states is rejected before it is inflated.
        if (compressed.size.toLong() != info.compressedLength) return load(0, StageModelAbi.FAILURE_INTEGRITY)
        val raw = inflate(compressed, info.rawLength.toInt())
                ?: return load(0, StageModelAbi.FAILURE_INFLATE)
        // A one-slot out parameter for loadAsset's failure reason.
        val failure = IntArray(1)
        val asset = gateway.loadAsset(engine, indexJson, compressed, raw, failure)
        return if (asset != 0L) load(asset, 0) else {
            // Replacing a 0 reason keeps the rule that exactly one of asset and failure is
            // non-zero.
            load(0, failure[0].takeIf { it != 0 } ?: StageModelAbi.FAILURE_FORMAT)
        }
    }

    companion object {
        /**
         * Read from the same asset directory as the package files.
         */
        const val INDEX_FILE = "index.json"
        const val ASSET_DIR = "models"

        /** Inflates one zlib stream to exactly rawLength bytes; any mismatch, leftover input or
         *  decoder error gives null. */
        fun inflate(compressed: ByteArray, rawLength: Int): ByteArray? {
            if (rawLength !in 1..StageModelAbi.RAW_MAX_BYTES) return null
            // false means the stream must carry a zlib header and checksum.
            val inflater = Inflater(false)
            return try {
                inflater.setInput(compressed)
                val raw = ByteArray(rawLength)
                var offset = 0
                while (true) {
                    if (inflater.finished()) {
                        // Input left over after the stream ends counts as a mismatch.
                        if (offset != rawLength || inflater.remaining != 0) return null
                        break
                    }
                    // The output is full but the stream has not ended, so a 1-byte probe must
                    // produce nothing and reach the end, or the data is longer than rawLength.
                    if (offset == rawLength) {
                        if (inflater.inflate(ByteArray(1)) != 0 || !inflater.finished()) return null
                        continue
                    }
                    val written = inflater.inflate(raw, offset, rawLength - offset)
                    // No output without reaching the end means the decoder needs more input or a
                    // dictionary, as with a truncated stream.
                    if (written == 0 && !inflater.finished()) return null
                    offset += written
                }
                raw
            } catch (_: DataFormatException) {
                null
            } finally {
                // Frees the decoder's native memory on every path, including the early returns.
                inflater.end()
            }
        }

        /**
         * Returns null once the total would pass limit, while exactly limit bytes is accepted.
         * With limit 100, a first read of 64 bytes passes, and a second read of 64 makes 128 and
         * gives null.
         */
        fun readBounded(stream: InputStream, limit: Int): ByteArray? {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(65536)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) return output.toByteArray()
                if (output.size().toLong() + read > limit) return null
                output.write(buffer, 0, read)
            }
        }

        fun android(context: Context, gateway: StageModelGateway): StageModelLoader {
            val assets: AssetManager = context.applicationContext.assets
            val handler = Handler(Looper.getMainLooper())
            return StageModelLoader(
                gateway,
                StageModelFiles { file, limit ->
                    try {
                        // The AssetManager path is models/ plus the file name; an IOException
                        // becomes null, which loadNow reports as FAILURE_MISSING.
                        assets.open("$ASSET_DIR/$file").use { readBounded(it, limit) }
                    } catch (_: IOException) {
                        null
                    }
                },
                Executors.newSingleThreadExecutor { task ->
                    Thread(task, "stage-model-loader").apply { isDaemon = true }
                },
                Executor { task -> handler.post(task) },
            )
        }
    }
}
