/*
 * Turns the crank angle and a smoothed glow level into per-slot model matrices and intensities for
 * three instanced effects: flame column, piston crown and halo. Each update first advances the
 * glow level and the clock, then picks a mode. For every cylinder it fills the cylinder's own slot
 * with either the fixed glow band or the burn that firingFrame gives for its cycle position, and
 * fills the companion slot with a glow band that fades in during SYNC. In FIRING and SYNC the
 * intensities are then dimmed by a screen-coverage estimate, and the visible flags are derived
 * last, after all dimming.
 */
package io.elvero.enginesimulator.app

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * CPU side of the combustion effect: per-cylinder flame column, piston crown
 * and halo instances, baked each update as model matrices and scalar channels
 * for the renderer.
 *
 * @property data the engine geometry the effects are placed against.
 */
internal class StageCombustion(private val data: StageModelEffectsData) {
  /**
   * OFF draws nothing, GLOW shows the fixed band in every cylinder's own slot, FIRING shows the
   * phased burn in slow view, and SYNC shows the phased burn at low rpm with the companion band
   * fading in as it fades out.
   */
  enum class Mode { OFF, GLOW, FIRING, SYNC }

  /** Number of cylinders in the model. */
  val cylinderCount = data.cylinders.size

  /** Slot count of the effect arrays: one burn slot and one companion slot per cylinder. */
  val slots = cylinderCount * 2

  /**
   * Algebraically this is just pistonTop; for example a top of 0.05 and a bottom of 0.01 give 0.03
   * + 0.02 = 0.05. Added to the pin distance, it gives the crown position along the cylinder axis.
   */
  private val crownOffset = (data.pistonTop + data.pistonBottom) / 2 +
    (data.pistonTop - data.pistonBottom) / 2

  /** Top of the flame column, just above the deck. */
  private val top = data.deckAlong + TOP_ABOVE_DECK
  /**
   * The stroke is twice the crank radius, so a crank radius of 0.04 gives a band height of 0.08 *
   * 0.42 = 0.0336.
   */
  private val band = data.crankRadius * (2 * BAND_OF_STROKE)

  /** See [LINER_INSET]. */
  val linerRadius = data.bore * LINER_INSET

  /** Lit-disc aperture as a fraction of the liner radius. */
  val discRatio = if (cylinderCount > 0) data.cylinders[0].bore * CROWN_DISC_OF_BORE / linerRadius else 0.0

  /** Flame-column intensity per slot. */
  val columnIntensity = FloatArray(slots)

  /** Flame-column colour temperature per slot. */
  val columnTemp = FloatArray(slots)

  /** Flame-column composition bias per slot; -1 marks the idle glow. */
  val columnBias = FloatArray(slots)

  /** Cycle position of each slot as a fraction of 720 degrees; zero for the idle glow. */
  val columnPhase = FloatArray(slots)

  /** Decorrelated per-slot seed (golden-ratio stride over the cylinders), baked once. */
  val columnSeed = FloatArray(slots) { i ->
    ((i % maxOf(1, cylinderCount) * 0.6180339887) % 1.0).toFloat()
  }
  /**
   * Per-slot crown intensity; a slot with zero here counts as unlit for crownVisible.
   */
  val crownIntensity = FloatArray(slots)
  /**
   * Per-slot halo intensity; for a kernel slot it carries the kernel brightness instead.
   */
  val haloIntensity = FloatArray(slots)

  /** Halo kernel mask: 1 for the ignition kernel, 0 for the ordinary halo. */
  val haloKernel = FloatArray(slots)

  /** Flame-column local->world model matrices, 16 values per slot (see [place]). */
  val columnLocal = DoubleArray(slots * 16)
  /**
   * Crown model matrices, 16 values per slot, written only while a cylinder's flame is lit.
   */
  val crownLocal = DoubleArray(slots * 16)
  /**
   * Halo model matrices, 16 values per slot, shared by the ordinary halo and the ignition kernel.
   */
  val haloLocal = DoubleArray(slots * 16)
  /**
   * Holds the mode chosen by the last update, which is forced to OFF when the model has no
   * cylinders.
   */
  var mode = Mode.OFF
    private set
  /**
   * A single frame is reused for every cylinder, so each firingFrame call overwrites the previous
   * cylinder's values.
   */
  private val frame = FiringFrame()
  /**
   * Axial position and radius of each cylinder's lit bound. A radius of 0 marks a dark cylinder
   * for the screen-area check.
   */
  private val boundAlong = DoubleArray(cylinderCount)
  private val boundRadius = DoubleArray(cylinderCount)
  /**
   * Per-cylinder screen fraction, kept between the two passes of limitScreenArea.
   */
  private val screenArea = DoubleArray(cylinderCount)
  /**
   * Scratch buffers for the frame's world transform and one transformed point, reused on every
   * check.
   */
  private val frameWorld = DoubleArray(16)
  private val world = DoubleArray(3)

  /** Whether any flame column is lit, so an empty draw can be skipped. */
  var columnVisible = false
    private set

  /** Whether any crown is lit. */
  var crownVisible = false
    private set

  /** Whether any halo is lit. */
  var haloVisible = false
    private set

  /** Animation clock for in-shader flicker, wrapped at 1000 s; it only runs outside slow view, reduced motion and pause. */
  var time = 0.0
    private set

  /** Smoothed glow level. */
  var glowLevel = 0.0
    private set

  /** Summed screen coverage of the cylinders, weighted by their brightest intensity, from the last screen-area check. */
  var area = 0.0
    private set

  /** Peak single-cylinder weighted screen coverage from the last screen-area check. */
  var peak = 0.0
    private set

  /** Whether the last update scaled any cylinder down for screen coverage. */
  var limited = false
    private set

  /** Countdown after the last observed limiter cut while the glow stays capped. */
  private var limiterHold = 0.0

  /** Whether the last update staged anything visible, so the intensities are cleared once when going dark. */
  private var lit = false

  /**
   * Whether [update] must run even when nothing else changed: the limiter
   * hold is still counting down or the glow level has not reached [level].
   */
  fun needsFrame(level: Double, paused: Boolean) =
    !paused && (limiterHold > 0 || abs(glowLevel - level) > 0.0001)

  /**
   * Bakes all slots for the current [crankAngle] and returns the chosen mode.
   * [paused] freezes the glow level and the clock.
   */
  fun update(
    crankAngle: Double,
    dt: Double,
    level: Double,
    limiter: Boolean,
    rpm: Double,
    slow: Boolean,
    paused: Boolean,
    reduceMotion: Boolean,
    /** View eye (x, y, z) for the screen-area check; null skips it. */
    eye: DoubleArray? = null,
    aspect: Double = 0.0,
    /** Scene floats carrying the frame's world transform. */
    frameWorldSource: FloatArray? = null,
    frameOffset: Int = 0,
  ): Mode {
    // Negative dt is treated as no time passing, both for the limiter countdown and for the clock.
    val step = maxOf(0.0, dt)
    if (!paused) {
      // Each update that sees the limiter restarts the 0.25 s hold, so a run of cuts keeps the
      // glow capped continuously.
      limiterHold = if (limiter) GLOW_LIMITER_HOLD_S else maxOf(0.0, limiterHold - step)
      val glowTarget = if (limiterHold > 0) minOf(level, GLOW_LIMITER_LEVEL) else level
      // During the hold a level of 0.8 is capped to 0.3, and the glow level eases toward that cap.
      glowLevel = stepGlowLevel(glowLevel, glowTarget, dt)
    }
    // The clock wraps at 1000 s to keep the flicker input small; pause, reduced motion and slow
    // view freeze it.
    if (!paused && !reduceMotion && !slow) time = (time + step) % 1000.0

    // Reduced motion overrides slow view, so that case falls through to the GLOW/SYNC choice,
    // where syncRamp is 0 and GLOW results.
    val slowView = slow && !reduceMotion
    // Levels at or below 0.002 count as dark.
    val glowing = glowLevel > 0.002
    // SYNC: at low rpm the burn is shown in step with the crank, fully up to
    // SYNC_FULL_RPM and fading out by SYNC_ZERO_RPM.
    val syncRamp =
      if (!slow && !reduceMotion && !paused) 1 - StageEffectMath.smoothstep(SYNC_FULL_RPM, SYNC_ZERO_RPM, rpm) else 0.0
    // SYNC needs a glow, a syncRamp above 0 and no slow view, reduced motion or pause. A paused
    // slow view turns the effect off rather than freezing it.
    mode = when {
      slowView -> if (glowing && !paused) Mode.FIRING else Mode.OFF
      glowing -> if (syncRamp > 0) Mode.SYNC else Mode.GLOW
      else -> Mode.OFF
    }
    // Coverage statistics are reset on every update, so they read zero whenever the screen-area
    // check is skipped.
    area = 0.0
    peak = 0.0
    limited = false

    // With no cylinders the loop below has nothing to index, so update returns early even while
    // glowing.
    if (mode == Mode.OFF || cylinderCount == 0) {
      // Only clear the slots once when going dark.
      if (lit) {
        // Only the intensities are zeroed. Matrices and other channels stay stale, but a zero
        // intensity already marks a slot dark.
        columnIntensity.fill(0f)
        crownIntensity.fill(0f)
        haloIntensity.fill(0f)
        lit = false
      }
      columnVisible = false
      crownVisible = false
      haloVisible = false
      if (cylinderCount == 0) mode = Mode.OFF
      return mode
    }
    // glowLevelFrac reaches full brightness at a glow of 0.25. For example, a glow of 0.1 gives
    // 0.4, and any glow from 0.25 up gives 1.
    val glowLevelFrac = StageEffectMath.clamp01(glowLevel / GLOW_IDLE_FLOOR)

    // In SYNC the companion glow fades in as the synced burn fades out; it is dark otherwise.
    val sync = mode == Mode.SYNC
    // In GLOW and FIRING, syncFade is 0, so companion slots are placed but stay unlit.
    val syncFade = if (sync) 1 - syncRamp else 0.0
    for (i in 0 until cylinderCount) {
      val cylinder = data.cylinders[i]

      // companion slot: a fixed glow band under the column top
      val m = i + cylinderCount
      // The band centre sits half a band below the column top.
      val along = top - band / 2
      place(columnLocal, m, cylinder, along, cylinder.bore * CROWN_DISC_OF_BORE, band)
      place(haloLocal, m, cylinder, along, cylinder.bore * HALO_OF_BORE, cylinder.bore * HALO_OF_BORE)
      columnIntensity[m] = (glowLevel * 0.8 * syncFade).toFloat()
      // The temperature grows with the glow; a glow of 0.5 gives 0.7.
      columnTemp[m] = (glowLevel * 0.4 + 0.5).toFloat()
      columnBias[m] = -1f
      columnPhase[m] = 0f
      crownIntensity[m] = 0f
      // The halo is a quarter of the glow level, times the sync fade.
      haloIntensity[m] = (GLOW_IDLE_FLOOR * glowLevel * syncFade).toFloat()
      haloKernel[m] = 0f

      // In GLOW mode, only the cylinder's own slot carries the band, at full strength and without
      // the sync fade.
      if (mode == Mode.GLOW) {
        // the same fixed glow band at full strength in the cylinder's own slot
        val tailAlong = top - band / 2
        place(columnLocal, i, cylinder, tailAlong, cylinder.bore * CROWN_DISC_OF_BORE, band)
        place(haloLocal, i, cylinder, tailAlong, cylinder.bore * HALO_OF_BORE, cylinder.bore * HALO_OF_BORE)
        columnIntensity[i] = (glowLevel * 0.8).toFloat()
        columnTemp[i] = (glowLevel * 0.4 + 0.5).toFloat()
        columnBias[i] = -1f
        columnPhase[i] = 0f
        crownIntensity[i] = 0f
        haloIntensity[i] = (GLOW_IDLE_FLOOR * glowLevel).toFloat()
        haloKernel[i] = 0f
        // The bounds are recorded here too, although the screen-area check only runs in FIRING and
        // SYNC.
        boundAlong[i] = tailAlong
        boundRadius[i] = cylinder.bore * HALO_OF_BORE
      } else {
        // the burn follows this cylinder's position in the 720-degree cycle
        val fade = if (sync) syncRamp else 1.0
        val phi = cyclePositionDeg(crankAngle, cylinder.cycleOffset)
        firingFrame(phi, frame)
        // The phase lies in (-0.5, 0.5] because phi lies in (-360, 360]; for example, -18 degrees
        // gives -0.025.
        columnPhase[i] = (phi / 720.0).toFloat()
        // The crown uses the crank angle plus the cylinder's phase, which is separate from the
        // cycle offset used for phi.
        val pistonRel = pistonPinDistance(crankAngle, cylinder.phase, cylinder.tilt, cylinder.crankRadius, cylinder.rodLength) + crownOffset

        // The slot is cleared first, so a cylinder outside both branches stays dark and its zero
        // bound radius makes the screen-area check skip it.
        columnIntensity[i] = 0f
        crownIntensity[i] = 0f
        haloIntensity[i] = 0f
        haloKernel[i] = 0f
        boundRadius[i] = 0.0
        // The kernel and the flame exclude each other: firingFrame sets the kernel only before top
        // dead centre.
        if (frame.kernel > 0) {
          // The kernel radius grows from 0.12 to 0.30 of the bore; a bore of 0.08 starts at
          // 0.0096.
          val kernelRadius = frame.kernelRadius * cylinder.bore
          val kernelAlong = top - KERNEL_BELOW_TOP
          place(haloLocal, i, cylinder, kernelAlong, kernelRadius, kernelRadius)
          haloIntensity[i] = (frame.kernel * glowLevelFrac * fade).toFloat()
          haloKernel[i] = 1f
          boundAlong[i] = kernelAlong
          boundRadius[i] = kernelRadius
        } else if (frame.flame > 0) {
          // The column length is the piston-to-top gap times the burned fraction, with a floor of
          // 0.006 on both. For example, a gap of 0.05 with a fill of 0.5 gives 0.025.
          val span = maxOf(maxOf(top - pistonRel, MIN_COLUMN) * frame.fill, MIN_COLUMN)
          val along = top - span / 2
          place(columnLocal, i, cylinder, along, frame.cross * cylinder.bore, span)
          columnIntensity[i] = (frame.flame * glowLevelFrac * fade).toFloat()
          columnTemp[i] = frame.temp.toFloat()
          columnBias[i] = frame.bias.toFloat()
          // the crown spans from just above the piston to the column top
          val crownSpan = maxOf(top - pistonRel, MIN_COLUMN)
          // The crown starts 0.001 above the piston and uses the liner radius, not the column
          // width.
          place(crownLocal, i, cylinder, pistonRel + 0.001, linerRadius, crownSpan)
          crownIntensity[i] = (frame.crown * glowLevelFrac * fade).toFloat()
          // frame.halo is positive only below 40 degrees.
          if (frame.halo > 0) {
            place(haloLocal, i, cylinder, along, cylinder.bore * HALO_OF_BORE, maxOf(cylinder.bore * HALO_OF_BORE, span / 2))
            haloIntensity[i] = (frame.halo * glowLevelFrac * fade).toFloat()
          }
          boundAlong[i] = along
          // The bound uses the larger of the halo size and the half-span, matching the halo
          // placement above.
          boundRadius[i] = maxOf(cylinder.bore * HALO_OF_BORE, span / 2)
        }
      }
    }
    // The coverage check needs an eye, a transform source and a positive aspect; without them the
    // intensities stay unscaled.
    if ((mode == Mode.FIRING || mode == Mode.SYNC) && eye != null && frameWorldSource != null && aspect > 0) {
      limitScreenArea(eye, aspect, frameWorldSource, frameOffset)
    }
    // The visible flags are taken after limiting, and lit decides whether the next dark update
    // must clear the slots.
    columnVisible = anyPositive(columnIntensity)
    crownVisible = anyPositive(crownIntensity)
    haloVisible = anyPositive(haloIntensity)
    lit = columnVisible || crownVisible || haloVisible
    return mode
  }

  /**
   * The scan covers all slots, companions included.
   */
  private fun anyPositive(values: FloatArray) = values.any { it > 0f }

  /**
   * Estimates each cylinder's screen fraction as radius^2 / distance^2 scaled
   * by the projection, then dims cylinders so that none exceeds
   * [FLAME_AREA_MAX] and the total stays under [TOTAL_AREA_MAX].
   */
  private fun limitScreenArea(
    eye: DoubleArray,
    aspect: Double,
    source: FloatArray,
    offset: Int,
  ) {
    val n = cylinderCount
    // A 30-degree field of view gives tan(15 degrees) of about 0.268.
    val tanHalfFov = tan(CAMERA_FOV_Y_DEGREES * DEG / 2)
    // With an aspect of 1.5, projScale is 1 / (0.0718 * 1.5), about 9.29.
    val projScale = 1.0 / (tanHalfFov * tanHalfFov * aspect)
    // frameWorld is filled from the scene floats at offset before any point is transformed.
    StageEffectMath.widen(source, offset, frameWorld)
    var total = 0.0
    for (i in 0 until n) {
      // A zero bound radius marks a cylinder with no lit burn; its area stays 0 so the second pass
      // skips it.
      if (boundRadius[i] == 0.0) {
        screenArea[i] = 0.0
        continue
      }
      val cylinder = data.cylinders[i]
      // The bound centre is placed on the tilted axis exactly as place positions the quads, then
      // moved into world space.
      StageEffectMath.transformPoint(
        frameWorld,
        data.crankOrigin[0] - sin(cylinder.tilt) * boundAlong[i],
        data.crankOrigin[1] + cos(cylinder.tilt) * boundAlong[i],
        cylinder.z,
        world,
      )
      val dx = world[0] - eye[0]
      val dy = world[1] - eye[1]
      val dz = world[2] - eye[2]
      // The floor avoids division by zero when the eye sits on the point.
      val distanceSq = maxOf(1e-9, dx * dx + dy * dy + dz * dz)
      // For example, a radius of 0.1 at distance 2 gives 0.01 * 9.29 / 4, about 0.023, which is
      // over the 0.02 cap, so the cylinder is scaled by about 0.86.
      val s = minOf(1.0, boundRadius[i] * boundRadius[i] * projScale / distanceSq)
      screenArea[i] = s
      total += s
    }
    // A total of 0.08 halves every cylinder.
    val brightScale = if (total > TOTAL_AREA_MAX) TOTAL_AREA_MAX / total else 1.0
    for (i in 0 until n) {
      if (screenArea[i] == 0.0) continue
      // Each cylinder takes the stronger of the shared cut and its own cut.
      val scale = minOf(brightScale, if (screenArea[i] > FLAME_AREA_MAX) FLAME_AREA_MAX / screenArea[i] else 1.0)
      if (scale < 1.0) {
        columnIntensity[i] = (columnIntensity[i] * scale).toFloat()
        crownIntensity[i] = (crownIntensity[i] * scale).toFloat()
        haloIntensity[i] = (haloIntensity[i] * scale).toFloat()
        limited = true
      }
      // The reported coverage uses the post-scaling brightest channel of each cylinder.
      val fraction = screenArea[i] *
        maxOf(columnIntensity[i], crownIntensity[i], haloIntensity[i])
      area += fraction
      peak = maxOf(peak, fraction)
    }
  }

  /**
   * Writes a column-major 4x4 matrix at slot * 16. Columns 0 and 1 are the tilted cross and depth
   * axes, the z axis is scaled by cross, and the translation is the point at along on the cylinder
   * axis.
   */
  private fun place(target: DoubleArray, slot: Int, cylinder: StageModelCylinder, along: Double, cross: Double, depth: Double) {
    val cosT = cos(cylinder.tilt)
    val sinT = sin(cylinder.tilt)
    val o = slot * 16
    // unit quad -> cross x depth, rotated by the cylinder tilt and moved
    // along the cylinder axis; column-major.
    target[o] = cosT * cross
    target[o + 1] = sinT * cross
    target[o + 2] = 0.0
    target[o + 3] = 0.0
    target[o + 4] = -sinT * depth
    target[o + 5] = cosT * depth
    target[o + 6] = 0.0
    target[o + 7] = 0.0
    target[o + 8] = 0.0
    target[o + 9] = 0.0
    // The z extent equals the width, so the quad's z scale is set by cross.
    target[o + 10] = cross
    target[o + 11] = 0.0
    // The axis direction (-sin tilt, cos tilt) from the crank origin matches the one used in
    // limitScreenArea.
    target[o + 12] = data.crankOrigin[0] - sinT * along
    target[o + 13] = data.crankOrigin[1] + cosT * along
    target[o + 14] = cylinder.z
    target[o + 15] = 1.0
  }

  /**
   * Mutable per-cylinder output of [firingFrame], reused between updates.
   * [flame] is the column opacity, [cross] its width over the bore, [fill]
   * the burned fraction setting the column length, [temp] the colour
   * temperature, [bias] the composition bias, [crown] the crown intensity
   * and [halo] the halo intensity. [kernel] and [kernelRadius] describe the
   * ignition kernel before the flame appears.
   */
  class FiringFrame {
    var flame = 0.0
    var cross = 0.0
    var fill = 0.0
    var temp = 0.0
    var bias = 0.0
    var crown = 0.0
    var halo = 0.0
    var kernel = 0.0
    var kernelRadius = 0.0

    /**
     * firingFrame calls this first, so any channel a phase leaves unset reads 0.
     */
    fun dark() {
      flame = 0.0
      cross = 0.0
      fill = 0.0
      temp = 0.0
      bias = 0.0
      crown = 0.0
      halo = 0.0
      kernel = 0.0
      kernelRadius = 0.0
    }
  }

  companion object {
    /** Slow-view playback rate. */
    const val SLOW_VIEW_RATE = 1.0 / 12

    /** Height of the idle glow band as a fraction of the stroke. */
    const val BAND_OF_STROKE = 0.42

    /** Width of the idle glow column and of the lit disc as a fraction of the bore. */
    const val CROWN_DISC_OF_BORE = 0.95

    /** Height of the column top above the deck. */
    const val TOP_ABOVE_DECK = 0.01

    /** Time constants for the glow level rising and falling, seconds. */
    const val GLOW_RISE_S = 0.1
    /**
     * Falling is slower than rising, 0.25 s against 0.1 s.
     */
    const val GLOW_FALL_S = 0.25

    /** Liner radius as a fraction of the bore. */
    const val LINER_INSET = 0.985

    private const val DEG = PI / 180

    /** Wiebe burn curve: shape exponent, efficiency factor and burn duration in degrees. */
    private const val WIEBE_M = 2.0
    private const val WIEBE_A = 5.0
    private const val WIEBE_DURATION = 40.0

    /** Largest screen fraction one cylinder may cover before it is dimmed. */
    const val FLAME_AREA_MAX = 0.02

    /** Largest screen fraction all cylinders together may cover before they are dimmed. */
    const val TOTAL_AREA_MAX = 0.04

    /** Vertical field of view used for the screen-area estimate, degrees. */
    const val CAMERA_FOV_Y_DEGREES = 30.0

    /** Cycle position where the ignition kernel appears, and the end of flame growth. */
    const val KERNEL_START_DEG = -18.0
    const val GROWTH_END_DEG = 25.0

    /** End of the expansion phase and exhaust valve opening; the flame is dark from [EVO_DEG] on. */
    const val EXPANSION_END_DEG = 70.0
    const val EVO_DEG = 125.0

    /** The synced burn is fully shown up to [SYNC_FULL_RPM] and gone by [SYNC_ZERO_RPM]. */
    const val SYNC_FULL_RPM = 1500.0
    const val SYNC_ZERO_RPM = 1800.0

    /** Glow level at which the burn reaches full intensity. */
    const val GLOW_IDLE_FLOOR = 0.25

    /** Degrees after ignition at which flame opacity peaks. */
    const val FLAME_PEAK_DEG = 15.0

    /** Halo size as a fraction of the bore. */
    const val HALO_OF_BORE = 1.25

    /** How long a limiter cut keeps the glow capped, seconds. */
    const val GLOW_LIMITER_HOLD_S = 0.25

    /** Glow level cap while the limiter hold runs. */
    const val GLOW_LIMITER_LEVEL = 0.3

    /** Flame-column height floor. */
    const val MIN_COLUMN = 0.006

    /** Depth of the ignition kernel below the column top. */
    const val KERNEL_BELOW_TOP = 0.012

    /**
     * Steps the glow level toward [target] with [GLOW_RISE_S] or
     * [GLOW_FALL_S]; snaps to the target when within a hair of it.
     */
    fun stepGlowLevel(current: Double, target: Double, dt: Double): Double {
      // Rising uses 0.1 s and falling uses 0.25 s.
      val tau = if (target > current) GLOW_RISE_S else GLOW_FALL_S
      // Exponential approach: rising from 0 toward 1 over dt = 0.1 reaches 1 - e^-1, about 0.632.
      val stepped = current + (target - current) * (1 - exp(-maxOf(0.0, dt) / tau))
      // The snap lets needsFrame, which uses the same 0.0001 threshold, stop requesting frames.
      return if (abs(stepped - target) < 0.0001) target else stepped
    }

    /** Wiebe fuel mass fraction burned at [phiDeg] after combustion start. */
    fun wiebeBurned(phiDeg: Double): Double =
      if (phiDeg <= 0) 0.0 else 1 - kotlin.math.exp(-WIEBE_A * (phiDeg / WIEBE_DURATION).pow(WIEBE_M + 1))

    /** Fills [out] for cycle position [phiDeg]; see [FiringFrame] for the channels. */
    fun firingFrame(phiDeg: Double, out: FiringFrame) {
      out.dark()
      // The burn exists only from -18 degrees up to, but not including, 125 degrees.
      if (phiDeg < KERNEL_START_DEG || phiDeg >= EVO_DEG) return
      if (phiDeg < 0) {
        // before top dead centre only the growing ignition kernel shows
        out.kernel = 1.0
        // The kernel radius, as a fraction of the bore, grows from 0.12 at -18 degrees to 0.30 at
        // 0.
        out.kernelRadius = 0.12 + 0.18 * StageEffectMath.smoothstep(KERNEL_START_DEG, 0.0, phiDeg)
        return
      }
      val flame: Double
      val cross: Double
      val temp: Double
      val bias: Double
      if (phiDeg < GROWTH_END_DEG) {
        // growth: opacity and width rise
        flame = 0.4 + 0.6 * StageEffectMath.smoothstep(0.0, FLAME_PEAK_DEG, phiDeg)
        cross = 0.3 + 0.7 * StageEffectMath.smoothstep(0.0, GROWTH_END_DEG, phiDeg)
        temp = 1.0
        bias = 0.0
      } else if (phiDeg < EXPANSION_END_DEG) {
        // expansion: full width, fading and cooling
        val f = StageEffectMath.smoothstep(GROWTH_END_DEG, EXPANSION_END_DEG, phiDeg)
        // From 25 to 70 degrees the opacity falls from 1.0 to 0.45 and the temperature from 0.62
        // to 0.40.
        flame = 1.0 - 0.55 * f
        cross = 1.0
        temp = 0.62 - 0.22 * f
        bias = 0.0
      } else {
        // late expansion up to exhaust opening: fading out
        val f = StageEffectMath.smoothstep(EXPANSION_END_DEG, EVO_DEG, phiDeg)
        // From 70 to 125 degrees the opacity falls from 0.45 to 0, the temperature from 0.30 to
        // 0.20, and the bias is 1.
        flame = 0.45 * (1.0 - f)
        cross = 0.95
        temp = 0.30 - 0.10 * f
        bias = 1.0
      }
      out.flame = flame
      out.cross = cross
      out.temp = temp
      out.bias = bias
      // column length follows the burned mass fraction, never below a small floor
      out.fill = maxOf(wiebeBurned(phiDeg), 0.08)
      // halo only early in the burn, fading out between GROWTH_END_DEG and 40 degrees
      out.halo = if (phiDeg < 40.0) 0.35 * flame * (1.0 - StageEffectMath.smoothstep(GROWTH_END_DEG, 40.0, phiDeg)) else 0.0
      // The crown follows the flame at 60 percent.
      out.crown = flame * 0.6
    }

    /** Cycle position in (-360, 360] degrees from the crank angle minus the cylinder's cycle offset. */
    fun cyclePositionDeg(crankAngle: Double, cycleOffset: Double): Double {
      // Converts radians to degrees.
      val phi = (crankAngle - cycleOffset) / DEG
      // The double modulo maps negative angles into [0, 720) as well.
      val wrapped = ((phi % 720) + 720) % 720
      // Values above 360 are shifted by -720, so 700 becomes -20 while 360 stays 360.
      return if (wrapped > 360) wrapped - 720 else wrapped
    }

    /** Piston pin distance from the crank centre along the tilted cylinder axis. */
    fun pistonPinDistance(
      crankAngle: Double,
      phase: Double,
      tilt: Double,
      crankRadius: Double,
      rodLength: Double,
    ): Double {
      // The crank pin's position relative to the crank centre.
      val px = crankRadius * cos(crankAngle + phase)
      val py = crankRadius * sin(crankAngle + phase)
      val negSinTilt = -sin(tilt)
      val cosTilt = cos(tilt)
      // Rotating by minus the tilt gives pa, the pin's offset across the cylinder axis, and pb0,
      // its offset along the axis.
      val pa = px * cosTilt - py * negSinTilt
      val pb0 = px * negSinTilt + py * cosTilt
      // The rod closes the triangle, which requires rodLength of at least |pa|. With tilt 0, phase
      // 0 and angle pi/2, pa is 0 and the result is crankRadius + rodLength.
      return pb0 + sqrt(rodLength * rodLength - pa * pa)
    }
  }
}
