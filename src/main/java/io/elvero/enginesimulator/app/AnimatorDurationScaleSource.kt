/*
 * Reports reduced motion when the global animator duration scale is exactly zero, and watches that
 * setting for changes. observe registers one content observer whose callbacks run on the main
 * thread. A second observe fails its check until stopObserving has cleared the observer.
 */
package io.elvero.enginesimulator.app

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings

internal class AnimatorDurationScaleSource(
    private val resolver: ContentResolver,
) : ReducedMotionSource {
    private var observer: ContentObserver? = null

    /**
     * A missing setting reads as 1, which counts as motion not reduced.
     */
    override fun read(): Boolean =
        Settings.Global.getFloat(
            resolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f

    override fun observe(onChange: () -> Unit) {
        check(observer == null) { "reduced motion observer already active" }
        val handler = Handler(Looper.getMainLooper())
        val uri = Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE)
        val contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                onChange()
            }
        }
        resolver.registerContentObserver(
            uri,
            false,
            contentObserver,
        )
        observer = contentObserver
    }

    override fun stopObserving() {
        observer?.let(resolver::unregisterContentObserver)
        observer = null
    }
}
