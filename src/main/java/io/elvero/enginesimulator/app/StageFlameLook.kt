package io.elvero.enginesimulator.app

import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance

// The flame material's optional look inputs. A flame only follows the new look
// when its material declares them.
internal object StageFlameLook {
    // The three names a flame material declares to follow the new look; all
    // three must be present.
    fun supports(material: Material): Boolean =
        material.hasParameter("seed") &&
            material.hasParameter("calm") &&
            material.hasParameter("impulse")

    // Sets the core marker, one-sided back-face culling and zeroed look inputs.
    fun prepare(instance: MaterialInstance, core: Boolean, newLook: Boolean) {
        // The core flag is passed as a float, 1 or 0.
        instance.setParameter("core", if (core) 1f else 0f)
        instance.setDoubleSided(false)
        instance.setCullingMode(Material.CullingMode.BACK)
        // Zeros give the instance defined time, opacity and look inputs before the first per-frame
        // apply.
        apply(instance, 0f, 0f, 0f, 0f, 0f, newLook)
    }

    // The per-(frame, flame) push; seed, calm and impulse only with the new look.
    fun apply(
        instance: MaterialInstance,
        time: Float,
        opacity: Float,
        seed: Float,
        calm: Float,
        impulse: Float,
        newLook: Boolean,
    ) {
        instance.setParameter("time", time)
        instance.setParameter("opacity", opacity)
        // Without the new look only time and opacity are set. Pass newLook as supports() reports
        // it for this material.
        if (!newLook) return
        instance.setParameter("seed", seed)
        instance.setParameter("calm", calm)
        instance.setParameter("impulse", impulse)
    }
}
