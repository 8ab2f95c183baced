/*
 * Tracks the activity that can currently present UI through a weak reference, so holding it never
 * keeps a destroyed activity alive.
 */
package io.elvero.enginesimulator.app

import android.app.Activity
import java.lang.ref.WeakReference

class ActivityPresentationHost {
    private var reference: WeakReference<Activity> = WeakReference(null)

    val current: Activity?
        get() = reference.get()?.takeUnless { activity -> activity.isFinishing || activity.isDestroyed }

    fun attach(activity: Activity) {
        reference = WeakReference(activity)
    }

    fun detach(activity: Activity) {
        // The identity check stops a late detach from an older activity clearing a newer one
        // attached since.
        if (reference.get() === activity) {
            reference.clear()
        }
    }

    fun clear() {
        reference.clear()
    }
}
