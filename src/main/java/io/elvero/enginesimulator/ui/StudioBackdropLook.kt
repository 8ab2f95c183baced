package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.design.DTColor
import io.elvero.enginesimulator.persistence.StudioTheme

/** CSS `rgba(r, g, b, a)` colour (8-bit channels, alpha as fraction). */
fun cssRgba(red: Int, green: Int, blue: Int, alpha: Double): DTColor =
    DTColor(red / 255.0, green / 255.0, blue / 255.0, alpha)

/** The four themes' canvas backdrops, keyed by the persisted [StudioTheme]. */
object StudioBackdropLook {

    /** A fully transparent pixel (the CSS `transparent` colour-stop filler). */
    val transparent = cssRgba(0, 0, 0, 0.0)

    // Exhaustive over StudioTheme, so a new theme fails to compile until it is given a look here.
    internal fun of(theme: StudioTheme): StudioThemeLook = when (theme) {
        StudioTheme.CLEAN -> clean
        StudioTheme.NIGHT -> night
        StudioTheme.PIT -> pit
        StudioTheme.BLUEPRINT -> blueprint
    }

    // — CLEAN: #eeede7 + radial 50% 38%, #faf9f5 → #f1f0eb @65% → #e9e9e2 ———
    private val clean = StudioThemeLook(
        ground = DTColor(0x00EE_EDE7),
        layers = listOf(
            BackdropLayer.Radial(
                atX = 0.5,
                atY = 0.38,
                stops = listOf(
                    BackdropStop(DTColor(0x00FA_F9F5), 0.00),
                    BackdropStop(DTColor(0x00F1_F0EB), 0.65),
                    BackdropStop(DTColor(0x00E9_E9E2), 1.00)
                )
            )
        )
    )

    // — NIGHT: #131b22 + radial 50% 36%, #3a4650 → #25313b @45% → #111a22 ———
    private val night = StudioThemeLook(
        ground = DTColor(0x0013_1B22),
        layers = listOf(
            BackdropLayer.Radial(
                atX = 0.5,
                atY = 0.36,
                stops = listOf(
                    BackdropStop(DTColor(0x003A_4650), 0.00),
                    BackdropStop(DTColor(0x0025_313B), 0.45),
                    BackdropStop(DTColor(0x0011_1A22), 1.00)
                )
            )
        )
    )

    // — PIT: #b9bdb7 + radial 50% 32%, #dfe1da → #d0d3cb @45% → transparent
    // @85%; a thin accent band at 82%..83% on 135deg; linear 0deg,
    // #adb3ac → #d1d4cc ---
    private val pit = StudioThemeLook(
        ground = DTColor(0x00B9_BDB7),
        layers = listOf(
            BackdropLayer.Radial(
                atX = 0.5,
                atY = 0.32,
                stops = listOf(
                    BackdropStop(DTColor(0x00DF_E1DA), 0.00),
                    BackdropStop(DTColor(0x00D0_D3CB), 0.45),
                    BackdropStop(transparent, 0.85)
                )
            ),
            BackdropLayer.Linear(
                angleDegrees = 135.0,
                stops = listOf(
                    BackdropStop(transparent, 0.82),
                    BackdropStop(cssRgba(189, 159, 54, 0.22), 0.82),
                    BackdropStop(cssRgba(189, 159, 54, 0.22), 0.83),
                    BackdropStop(transparent, 0.83)
                )
            ),
            BackdropLayer.Linear(
                angleDegrees = 0.0,
                stops = listOf(
                    BackdropStop(DTColor(0x00AD_B3AC), 0.00),
                    BackdropStop(DTColor(0x00D1_D4CC), 1.00)
                )
            )
        )
    )

    // — BLUEPRINT: #0d2331 + radial 50% 35%, #284959 → rgba(24,52,68,.98) @45% →
    // transparent @90%, plus 1px lines every 32px at 0deg and 90deg,
    // color rgba(126,192,216,0.12) ---
    private val blueprint = StudioThemeLook(
        ground = DTColor(0x000D_2331),
        layers = listOf(
            BackdropLayer.Radial(
                atX = 0.5,
                atY = 0.35,
                stops = listOf(
                    BackdropStop(DTColor(0x0028_4959), 0.00),
                    BackdropStop(cssRgba(24, 52, 68, 0.98), 0.45),
                    BackdropStop(transparent, 0.90)
                )
            ),
            BackdropLayer.Lines(0.0, 32.0, 1.0, cssRgba(126, 192, 216, 0.12)),
            BackdropLayer.Lines(90.0, 32.0, 1.0, cssRgba(126, 192, 216, 0.12))
        )
    )

    /**
     * Radii of the CSS `radial-gradient` "farthest-corner" ellipse for a
     * [width] × [height] box anchored at ([atX], [atY]) fractions: on each axis
     * the distance from the anchor to the farther edge, times √2.
     */
    fun radialRadii(width: Double, height: Double, atX: Double, atY: Double): Pair<Double, Double> {
        val cx = atX * width
        val cy = atY * height
        val sqrt2 = kotlin.math.sqrt(2.0)
        // Scaling each axis distance by √2 keeps the ellipse's aspect ratio while making it pass
        // through the farthest corner. Example: 100 × 200 at (0.5, 0.38) gives centre (50, 76) and
        // radii 50·√2 ≈ 70.7 and 124·√2 ≈ 175.4.
        return Pair(kotlin.math.max(cx, width - cx) * sqrt2, kotlin.math.max(cy, height - cy) * sqrt2)
    }

    /**
     * The px axis `[start x, start y, end x, end y]` for a [width] × [height]
     * box along CSS compass [angleDegrees] (0° = ↑/to-top, 90° = →/to-right):
     * CSS's gradient-line length (`|w·sin θ| + |h·cos θ|`), centred on the box.
     */
    fun linearEnds(width: Double, height: Double, angleDegrees: Double): DoubleArray {
        val rad = angleDegrees * kotlin.math.PI / 180.0
        val s = kotlin.math.sin(rad)
        // Negated because screen y grows downwards, so 0° points up as in CSS.
        val c = -kotlin.math.cos(rad)
        // Half the gradient-line length. Example: 0° on 100 × 200 gives 100, so the axis runs from
        // (50, 200) up to (50, 0); 90° gives width / 2 and runs left to right.
        val length = (kotlin.math.abs(width * s) + kotlin.math.abs(height * c)) / 2.0
        val cx = width / 2.0
        val cy = height / 2.0
        return doubleArrayOf(cx - length * s, cy - length * c, cx + length * s, cy + length * c)
    }

    /**
     * Positions of a repeating line along one axis: the first starts at
     * `period - line` and the rest follow every [period] while below [extent].
     * Non-positive inputs return empty.
     */
    fun lineOffsets(extent: Double, period: Double, line: Double): List<Double> {
        // Written as a negated conjunction so NaN inputs also return empty.
        if (!(extent > 0.0 && period > 0.0 && line > 0.0)) return emptyList()
        val offsets = mutableListOf<Double>()
        var current = (period - line).also { if (it < extent) offsets.add(it) }
        while (true) {
            current += period
            if (current >= extent) break
            offsets += current
        }
        return offsets
    }

    /**
     * Replaces each fully transparent stop with its nearest visible neighbours'
     * colours at zero alpha, so the gradient fades towards those colours rather
     * than black. A transparent stop between two different colours becomes two
     * coincident stops; gradients without transparent stops return unchanged.
     */
    fun premultipliedStops(stops: List<BackdropStop>): List<BackdropStop> {
        // Returns the input list itself when no stop has zero alpha.
        if (stops.none { it.color.a == 0.0 }) return stops
        val lerped = ArrayList<BackdropStop>(stops.size + 2)
        stops.forEachIndexed { index, stop ->
            if (stop.color.a != 0.0) {
                lerped += stop
                return@forEachIndexed
            }
            // With only one visible neighbour, both sides take its colour.
            val before = stops.subList(0, index).lastOrNull { it.color.a != 0.0 }?.color
            val after = stops.subList(index + 1, stops.size)
                .firstOrNull { it.color.a != 0.0 }?.color
            // A transparent stop with no visible stop on either side keeps its own colour.
            val lead = (before ?: after)?.copy(a = 0.0) ?: stop.color
            val tail = (after ?: before)?.copy(a = 0.0) ?: stop.color
            // Positions stay unchanged, so stop order is preserved.
            lerped += BackdropStop(lead, stop.position)
            if (tail != lead) {
                lerped += BackdropStop(tail, stop.position)
            }
        }
        return lerped
    }
}
