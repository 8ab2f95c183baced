/*
 * Publishes the current keyboard bindings to the Play Games input-mapping client as a controls
 * overlay. update rebuilds the input map only when the bindings, covered flag or inspecting flag
 * change, then registers the provider and sets the context. Platform errors are logged instead of
 * thrown. After close, later updates are ignored.
 */
package io.elvero.enginesimulator.input

import android.app.Activity
import android.util.Log
import com.google.android.libraries.play.games.inputmapping.Input
import com.google.android.libraries.play.games.inputmapping.InputMappingClient
import com.google.android.libraries.play.games.inputmapping.InputMappingProvider
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap
import java.util.concurrent.atomic.AtomicReference

class PcControlsOverlay private constructor(private val activity: Activity) : AutoCloseable {
    private val client: InputMappingClient = Input.getInputMappingClient(activity)
    /**
     * Built from default bindings so the provider has a map to return before the first update.
     */
    private val map = AtomicReference(
        PcInputMapFactory.create(KeyboardBindings(), activity::getString),
    )
    /**
     * The provider reads the atomic reference each time it is queried, so a map set later is
     * returned without registering a new provider.
     */
    private val provider = InputMappingProvider { map.get() }
    /**
     * The last state that was applied without error; null until the first success.
     */
    private var snapshot: Snapshot? = null
    private var closed = false

    fun update(bindings: KeyboardBindings, covered: Boolean, inspecting: Boolean) {
        val next = Snapshot(bindings, covered, inspecting)
        // Data-class equality skips rebuilding when nothing changed.
        if (closed || next == snapshot) return
        val inputMap = PcInputMapFactory.create(bindings, activity::getString)
        map.set(inputMap)
        try {
            client.setInputMappingProvider(provider)
            client.setInputContext(PcInputMapFactory.context(inputMap, covered, inspecting, activity::getString))
            // Set only after both client calls succeed, so a failed update is retried on the next
            // call with the same state.
            snapshot = next
        } catch (error: RuntimeException) {
            Log.w("EnginePcControls", "Controls overlay unavailable: ${error.javaClass.simpleName}")
        }
    }

    override fun close() {
        // Makes repeated close calls do nothing after the first.
        if (closed) return
        closed = true
        try {
            client.clearInputMappingProvider()
        } catch (error: RuntimeException) {
            Log.w("EnginePcControls", "Controls overlay cleanup: ${error.javaClass.simpleName}")
        }
    }

    companion object {
        /**
         * Returns null when the device lacks the named system feature or the client cannot be
         * created.
         */
        fun create(activity: Activity): PcControlsOverlay? {
            return if (activity.packageManager.hasSystemFeature(
                    "com.google.android.play.feature.HPE_EXPERIENCE",
                )
            ) {
                try {
                    PcControlsOverlay(activity)
                } catch (error: RuntimeException) {
                    Log.w("EnginePcControls", "Controls overlay initialization: ${error.javaClass.simpleName}")
                    null
                }
            } else {
                null
            }
        }
    }

    private data class Snapshot(
        val bindings: KeyboardBindings,
        val covered: Boolean,
        val inspecting: Boolean,
    )
}
