package io.elvero.enginesimulator.cockpit

import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** The width rules the cockpit lays out its controls by. */
internal data class CockpitLayout(
    val width: Double,
    val height: Double,
    val insets: CockpitInsetsDp = CockpitInsetsDp(),
) {
    /**
     * Floored at 1.0 so insets wider than the width never give zero or negative sizes.
     */
    private val available = (width - insets.left - insets.right).coerceAtLeast(1.0)

    /** Wide enough for the regular control width. */
    val regular = available >= 600.0

    /**
     * Stage and controls side by side: wide enough, wider than tall by a margin,
     * and tall enough.
     */
    val sideBySide = available >= 900.0 && available >= height * 1.1 && height >= 440.0

    /**
     * The controls take the full width, split into two columns, when not side by side
     * but wide and tall enough.
     */
    val docked = !sideBySide && available >= 760.0 && height >= 640.0

    /**
     * A bounded share of the width when side by side, the full width when docked,
     * and otherwise a fixed width capped by what is available.
     */
    val controlWidth = when {
        // At 1200 available this is 444; at 1000 the 370 share is raised to 420.
        sideBySide -> (available * 0.37).coerceIn(420.0, 560.0)
        docked -> available
        else -> min(if (regular) 640.0 else 480.0, available)
    }

    val dockPadding = if (docked) 16.0 else 0.0

    val columnGap = if (docked) 16.0 else 0.0

    /** When docked, the cluster column takes 52% of the inner width; otherwise the full control width. */
    val clusterWidth = if (docked) (controlWidth - dockPadding * 2.0 - columnGap) * 0.52 else controlWidth

    /**
     * The remaining 48%: docked at 800, the 752 inner width splits into 391.04 and 360.96.
     */
    val inputWidth = if (docked) controlWidth - dockPadding * 2.0 - columnGap - clusterWidth else controlWidth

    /** The width left for the stage beside the controls when side by side. */
    val stageWidth = if (sideBySide) available - controlWidth else available

    val stageX = insets.left

    /**
     * Centring uses this, so controls that fill the width start at insets.left.
     */
    val inspectionWidth = available

    /** Centred when not side by side; otherwise to the right of the stage. */
    val controlX = insets.left + if (!sideBySide) (inspectionWidth - controlWidth) / 2.0 else stageWidth
}
