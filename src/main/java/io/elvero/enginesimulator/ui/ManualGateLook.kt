package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.cockpit.GateLayoutSnapshot
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.design.DT
import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.design.DTEasing
import io.elvero.enginesimulator.design.DTGradient
import io.elvero.enginesimulator.design.DTLever
import io.elvero.enginesimulator.design.DTShadow
import io.elvero.enginesimulator.design.DTTransition
import io.elvero.enginesimulator.design.DTTypography
import io.elvero.enginesimulator.input.RectDp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Look of the manual gate -- the H pattern rails, lane caps, gear slots and
 * knob. All lengths, colours, shadows and transitions come from the design
 * tokens. The pattern is measured in dp.
 */
object ManualGateLook {

    /** The gate canvas fill: transparent, showing the panel behind. */
    val gateBackground: DTColor? = null

    /** One rail line. */
    val railColor: DTColor = DT.Colors.hgateRailBackground
    val railShadows: List<DTShadow> = DT.Shadows.hgateRailShadow
    val railRadius: Double = DT.Radii.hgateRailRadius
    val railThickness: Double = DT.Sizes.hgateRailHHeight

    /** The caps at the lane ends. */
    val capSize: Double = DT.Sizes.hgateRailVBeforeWidth
    val capColor: DTColor = DT.Colors.hgateRailVBeforeBackground
    val capShadows: List<DTShadow> = DT.Shadows.hgateRailVBeforeShadow

    /** The shared size and text style of every gear slot. */
    val slotSize: Double = DT.Sizes.hgateSlotWidth
    val slotText: DTTypography = DT.Typography.hgateSlotText

    /** Slot label colour: neutral, the engaged gear, or any other gear. */
    fun slotColor(gear: Int, actual: Int): DTColor = when {
        // Checked before the active case, so gear N keeps the neutral colour even when it is the
        // engaged gear.
        gear == N -> DT.Colors.hgateSlotGearSlotNColor
        gear == actual -> DT.Colors.hgateSlotActiveColor
        else -> DT.Colors.hgateSlotColor
    }

    /** The knob box, centred on the resting point. */
    val knobSize: Double = DT.Sizes.hgateKnobWidth
    /** The knob face. */
    val faceSize: Double = DT.Sizes.hgateKnobFaceWidth
    val faceBorder: Double = DT.Sizes.hgateKnobFaceBorderWidth
    /** The radial fill of the knob face. */
    val faceBackground: DTGradient.Radial =
        DT.Gradients.hgateKnobFaceBackground as DTGradient.Radial
    /** The knob label. */
    val knobText: DTTypography = DT.Typography.hgateKnobTextText
    val knobTextColor: DTColor = DT.Colors.hgateKnobTextColor

    /** The knob's snap transition. */
    private val snap: DTTransition = DT.Motion.hgateKnobTransition.single()
    /** The knob face's transform transition. */
    private val faceScale: DTTransition = DT.Motion.hgateKnobFaceTransition.first {
        it.property == "transform"
    }

    /**
     * Token durations are in seconds; 0.25 becomes 250 ms, rounded to the nearest whole ms.
     */
    val snapMs: Int = (snap.duration * 1000.0).roundToInt()
    val snapEasing: DTEasing = snap.easing
    val faceScaleMs: Int = (faceScale.duration * 1000.0).roundToInt()
    val faceScaleEasing: DTEasing = faceScale.easing

    /** The face shadow stack per gear state (dragging / preview / seated). */
    fun faceShadows(dragging: Boolean, preview: Boolean, seated: Boolean = false): List<DTShadow> =
        when {
            // Seated wins over preview, and preview wins over dragging, whatever the other flags
            // are.
            seated -> DTLever.seatedShadow
            preview -> DT.Shadows.hgateKnobPreviewHgateKnobFaceShadow
            dragging -> DT.Shadows.hgateKnobDraggingHgateKnobFaceShadow
            else -> DT.Shadows.hgateKnobFaceShadow
        }

    /**
     * Same precedence as faceShadows: seated, then preview, then the default.
     */
    fun faceBorderColor(preview: Boolean, seated: Boolean = false): DTColor = when {
        seated -> DTLever.seatedBorder
        preview -> DT.Colors.hgateKnobPreviewHgateKnobFaceBorderColor
        else -> DT.Colors.hgateKnobFaceBorderColor
    }

    fun leverScale(size: LeverSize): Float =
        if (size == LeverSize.LARGE) 1.2f else 1f

    /** Face scale chain: lever size x drag emphasis. */
    const val DRAG_SCALE: Float = 1.08f

    /**
     * Example: LARGE while dragging gives 1.2 x 1.08 = 1.296.
     */
    fun faceScale(size: LeverSize, dragging: Boolean): Float =
        leverScale(size) * if (dragging) DRAG_SCALE else 1f

    /**
     * The gesture-local grab hit area: a square around the resting point.
     */
    fun grabRect(x: Double, y: Double, size: LeverSize): RectDp {
        // The hit area grows by a fixed pad, not by leverScale; with knobSize 44 and LARGE, half
        // is 32, giving a 64 dp square.
        val pad = if (size == LeverSize.LARGE) DTLever.GRAB_INSET_LARGE else DTLever.GRAB_INSET
        val half = knobSize / 2 + pad
        return RectDp(x - half, y - half, half * 2, half * 2)
    }

    /**
     * The canvas paint margin: the farthest reach beyond the knob box of any
     * outer (non-inset) face shadow over every gear state.
     */
    fun paintMargin(size: LeverSize): Double {
        // Covers all eight state combinations and tags each outer shadow with its dragging flag,
        // because dragging changes the scale.
        val outers = listOf(false, true).flatMap { dragging ->
            listOf(false, true).flatMap { preview ->
                listOf(false, true).flatMap { seated ->
                    faceShadows(dragging, preview, seated)
                        .filterNot { it.inset }
                        .map { dragging to it }
                }
            }
        }
        // maxOf throws if no state has an outer shadow. Example: face 40, spread 2, offset 4, blur
        // 8 gives 38; at 1.296 that is about 49.2, minus a 24 half-box gives 25.2, then ceil gives
        // 26.
        val reach = outers.maxOf { (dragging, shadow) ->
            val extent = faceSize / 2 + shadow.spread +
                max(abs(shadow.x), abs(shadow.y)) + shadow.blur * 3 / 2
            extent * faceScale(size, dragging) - knobSize / 2
        }
        return ceil(reach)
    }

    /** Rail geometry in dp, pre-snapped. */
    data class Box(val left: Double, val top: Double, val width: Double, val height: Double)
    data class Point(val x: Double, val y: Double)

    /** Rounds to whole dp. */
    fun snapDp(value: Double): Double = Math.round(value).toDouble()

    /** The horizontal rail plus one vertical rail per enabled lane. */
    fun rails(layout: GateLayoutSnapshot): List<Box> {
        /**
         * Guards lanes.first(), which throws on an empty list.
         */
        if (layout.lanes.isEmpty()) return emptyList()
        val rails = mutableListOf<Box>()
        // The horizontal rail spans from the first lane to the last enabled lane.
        val left = snapDp(layout.lanes.first().toDouble())
        /**
         * laneCount is clamped to a valid index; a laneCount of 0 gives a zero-width rail at the
         * first lane.
         */
        val right = snapDp(layout.lanes[layout.laneCount.coerceIn(1, layout.lanes.size) - 1].toDouble())
        val half = railThickness / 2
        /**
         * The rail is centred vertically on yNeutral.
         */
        rails += Box(left, layout.yNeutral - half, right - left, railThickness)
        for (i in 0 until layout.laneCount.coerceAtMost(layout.lanes.size)) {
            val x = snapDp(layout.lanes[i].toDouble())
            // Only x is snapped; the lane ends keep their fractional dp.
            rails += Box(x - half, layout.laneMin[i].toDouble(),
                         railThickness, layout.laneMax[i].toDouble() - layout.laneMin[i].toDouble())
        }
        return rails
    }

    /** Two caps per lane. */
    fun caps(layout: GateLayoutSnapshot): List<Point> {
        val caps = mutableListOf<Point>()
        for (i in 0 until layout.laneCount.coerceAtMost(layout.lanes.size)) {
            val x = snapDp(layout.lanes[i].toDouble())
            caps += Point(x, layout.laneMin[i].toDouble())
            caps += Point(x, layout.laneMax[i].toDouble())
        }
        return caps
    }

    /** One slot per present pocket: (gear, position). */
    fun slots(layout: GateLayoutSnapshot): List<Pair<Int, Point>> =
        (0 until layout.pocketCount.coerceAtMost(layout.pocketPresent.size))
            .filter { layout.pocketPresent[it] }
            .map {
                layout.pocketGear[it] to Point(
                    snapDp(layout.pocketX[it].toDouble()),
                    snapDp(layout.pocketY[it].toDouble()))
            }

    /**
     * The face fill gradient centre in the face's local coordinates: the
     * gradient's fractional centre placed inside the border.
     */
    fun faceGradientCenter(): Point {
        // The gradient spans the inner face; with face 40 and border 2, travel is 36, so centre
        // 0.5 lands at 20.
        val travel = faceSize - 2 * faceBorder
        return Point(
            faceBorder + faceBackground.centerX * travel,
            faceBorder + faceBackground.centerY * travel,
        )
    }

    /**
     * With cx = cy = 18 and travel 36, the radius is hypot(18, 18), about 25.5, which reaches the
     * inner square's corners.
     */
    fun faceGradientRadius(): Double {
        val travel = faceSize - 2 * faceBorder
        val cx = faceBackground.centerX * travel
        val cy = faceBackground.centerY * travel
        // Distance from the gradient centre to the farthest corner.
        return hypot(max(cx, travel - cx), max(cy, travel - cy))
    }

    const val N = 2
}
