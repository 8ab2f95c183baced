/*
 * Loads a native engine model from the bundled assets. It reads the model index, asks the JNI
 * gateway which packaged file and sizes belong to the engine, and inflates that file. It then
 * hands the index, compressed and raw bytes back to the gateway to obtain a model handle.
 */
package io.elvero.enginesimulator.core

import android.content.res.AssetManager
import java.io.IOException
import java.io.InputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

object EscoreModelAssets {
    const val DIRECTORY = "models"
    /**
     * 16 shl 20 is 16,777,216 bytes (16 MiB), so larger declared raw sizes are refused before any
     * buffer is allocated.
     */
    private const val RAW_MAX_BYTES = 16L shl 20

    fun load(assets: AssetManager, gateway: JniAdvancedGateway, engine: Int): ModelLoad {
        val index = read(assets, "$DIRECTORY/index.json") ?: return ModelLoad.Failed(2)
        val (assetRef, lengths) = gateway.modelPackageFile(engine, index) ?: return ModelLoad.Failed(4)
        val bytes = read(assets, "$DIRECTORY/$assetRef") ?: return ModelLoad.Failed(2)
        // The second gateway length is the expected inflated size, and inflate returns null unless
        // the output matches it exactly.
        val raw = inflate(bytes, lengths[1]) ?: return ModelLoad.Failed(3)
        val status = IntArray(1)
        val handle = gateway.loadModelAsset(engine, index, bytes, raw, status)
        // A zero handle means the native load failed, and the code it wrote into status is
        // returned instead.
        return if (handle != 0L) ModelLoad.Loaded(handle) else ModelLoad.Failed(status[0])
    }

    private fun read(assets: AssetManager, path: String): ByteArray? = try {
        assets.open(path).use(InputStream::readBytes)
    } catch (_: IOException) { null }

    fun inflate(compressed: ByteArray, rawLength: Long): ByteArray? {
        return if (rawLength <= 0L || rawLength > RAW_MAX_BYTES) null else {
        val inflater = Inflater()
        try {
            inflater.setInput(compressed)
            val raw = ByteArray(rawLength.toInt())
            var written = 0
            while (written < raw.size && !inflater.finished()) {
                val count = inflater.inflate(raw, written, raw.size - written)
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
                written += count
            }
            val next = ByteArray(1)
            // Output is accepted only when the buffer is exactly filled and the stream has ended,
            // so leftover data or a truncated stream yields null.
            if (written != raw.size || !inflater.finished() && inflater.inflate(next) > 0 || !inflater.finished()) null else raw
        } catch (_: DataFormatException) { null } finally {
            inflater.end()
        }
    }
    }
}
