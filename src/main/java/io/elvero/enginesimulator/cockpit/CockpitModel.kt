package io.elvero.enginesimulator.cockpit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.elvero.enginesimulator.core.EscoreSession
import io.elvero.enginesimulator.core.NativeAbi
import io.elvero.enginesimulator.core.NativeEngineTuning
import io.elvero.enginesimulator.core.NativeGateKnob

/**
 * Owns the native session and the state the cockpit renders. The native side
 * copies values out each frame; this model turns them into Compose state
 * with two hot-spot rules:
 *
 * - Needle angles are per-frame values, but they only become snapshot state
 *   when they actually changed, so a parked gauge performs no recomposition.
 * - Discrete changes publish at once; a change in continuous fields alone
 *   publishes at most every [DISPLAY_INTERVAL] seconds, so it does not cause
 *   a per-frame recomposition storm.
 *
 * All methods run on the thread that created the model. Closing the model
 * closes the session too.
 */
class CockpitModel(
	private val session: EscoreSession,
	private val nowSeconds: () -> Double = { System.nanoTime().toDouble() / 1e9 },
) : AutoCloseable {

	// checkOpen compares against this thread by identity, so every later call must come from the
	// constructing thread.
	private val owner = Thread.currentThread()

	// Construction throws IllegalStateException when no view can be read. This first snapshot
	// seeds display, latest and both needles.
	private val first: CockpitSnapshot = CockpitSnapshot.from(
		checkNotNull(session.readView()) { "escore initial view unavailable" },
	)

	// This always holds the newest native snapshot, even while display lags behind a throttled
	// publish. Stall edges, gear capture and gate logic read this field, not display.
	private var latest: CockpitSnapshot = first

	/** The snapshot to draw this frame. */
	var display by mutableStateOf(first)
		private set

	/** Tachometer needle angle, in degrees. */
	var needleDeg by mutableStateOf(first.needleDeg)
		private set

	/** Speedometer needle angle, in degrees. */
	var speedNeedleDeg by mutableStateOf(first.speedNeedleDeg)
		private set

	/** The gate layout for the manual shifter, or null until laid out. */
	var gateLayout by mutableStateOf<GateLayoutSnapshot?>(null)
		private set

	var gateKnob by mutableStateOf(GateKnobSnapshot.from(NativeGateKnob()))
		private set

	/** True while the knob is dragged and sits in a slot. */
	var gateSeated by mutableStateOf(false)
		private set

	private val leverSlot: LeverSlot = LeverSlot()

	/** The current gear notice, if any. */
	var gearNotice by mutableStateOf<GearNotice?>(null)
		private set

	/** The current stage hint; returns to IDLE at its deadline. */
	var stageHint by mutableStateOf(StageHintKind.IDLE)
		private set

	private var stageHintUntil = 0.0
	private var engageEpoch = 0L
	// Null means no continuous-only change is waiting to publish.
	private var pendingSince: Double? = null
	private var closed = false

	private fun checkOpen() {
		check(Thread.currentThread() === owner) {
			"cockpit model called from another thread"
		}
		check(!closed) { "cockpit model is closed" }
	}

	/** Run `block` with the session's native token. */
	internal fun <T> withNativeToken(block: (token: Long) -> T): T {
		return session.withNativeToken(block)
	}

	/** The session's native value revision. */
	internal val revision: Long
		get() {
			checkOpen()
			return session.revision
		}

	/** Latest native error code. */
	internal val lastError: Int
		get() {
			checkOpen()
			return session.lastError
		}

	/** True while the revision is unchanged and the engine stands stopped at zero rpm. */
	internal fun canApplyStoredEngine(startRevision: Long): Boolean {
		checkOpen()
		val view = session.readView() ?: return false
		return session.revision == startRevision &&
			!view.running &&
			view.rpm == 0.0
	}

	/** The gear notice to show: a notice whose condition has lifted is hidden
	 * (read live from [display]); without one, the waiting notice shows while
	 * the phase detail is 10. */
	val visibleGearNotice: GearNotice?
		get() {
			// A hidden notice stays stored until it expires. If its condition returns before then,
			// it shows again.
			val notice = gearNotice?.takeIf {
				when {
					it.hidesWhileClutchReady && display.clutchReady -> false
					it.reason == GearNotice.Reason.ENGINE_OFF && display.running -> false
					else -> true
				}
			}
			// A stored notice takes precedence over the waiting notice.
			if (notice != null) return notice
			if (display.detail == CockpitPresentation.DETAIL_WAITING_SELECT_FIRST) {
				return WAITING_NOTICE
			}
			return null
		}

	/** Show the stalled notice for [NOTICE_SECONDS]. */
	fun showRestartNotice() {
		checkOpen()
		gearNotice = GearNotice(GearNotice.Reason.STALLED, NO_GEAR, nowSeconds() + NOTICE_SECONDS)
	}

	/** True when the session reports that a restart is denied. */
	internal fun restartDenied(): Boolean {
		checkOpen()
		return session.restartDenial() == NativeAbi.RESTART_DENIAL_CLUTCH
	}

	// This reads latest, so it follows a transmission change before display publishes it.
	internal val manualTransmission: Boolean
		get() = latest.transmissionKind == MANUAL_TRANSMISSION

	/**
	 * Advance the native session by one frame and read everything back.
	 */
	fun onFrame(deltaSeconds: Double, paused: Boolean, hidden: Boolean) {
		checkOpen()
		session.frame(deltaSeconds, paused, hidden)
		// While paused or hidden the engage epoch is still consumed, just silently. An engagement
		// that happened then is never played later.
		syncGate(playEngagement = !paused && !hidden)
		refresh()
	}

	/**
	 * Run a hidden frame with no elapsed time, then read everything back.
	 */
	fun onHidden(paused: Boolean) {
		checkOpen()
		session.frame(0.0, paused, true)
		syncGate(playEngagement = false)
		refresh()
	}

	/**
	 * Read the view without advancing time. Needle angles follow every
	 * refresh, but a write happens only when the value changed. Discrete
	 * changes publish at once; a change in continuous fields alone publishes
	 * at most every [DISPLAY_INTERVAL] seconds. Call after every user input;
	 * [onFrame] calls it as well.
	 */
	fun refresh() {
		checkOpen()
		val now = nowSeconds()
		val view = checkNotNull(session.readView()) { "escore view unavailable" }
		val next = CockpitSnapshot.from(view)
		// This must be computed before latest is overwritten. noteStallEdge runs after the
		// assignment because syncGate reads the new transmission kind from latest.
		val stallEdge = isStallEdge(latest, next)
		latest = next
		if (stallEdge) noteStallEdge()
		// Writing only on change avoids a snapshot write, and so a recomposition, while a needle
		// is parked.
		if (needleDeg != next.needleDeg) needleDeg = next.needleDeg
		if (speedNeedleDeg != next.speedNeedleDeg) speedNeedleDeg = next.speedNeedleDeg
		gearNotice?.let { if (now >= it.expiresAt) gearNotice = null }
		// The 1e-9 tolerance clears the hint at its deadline even if rounding puts now a hair
		// below it. For example, a hint set at 1.0 ends at 3.2.
		if (stageHint != StageHintKind.IDLE && now >= stageHintUntil - 1e-9) {
			stageHint = StageHintKind.IDLE
		}
		if (leverSlot.due(now)) syncGate()
		if (leverSlot.step(now)) onLeverSlot?.invoke()
		// Identical snapshots cancel any pending publish. A discrete difference publishes at once.
		// A continuous-only difference starts a clock on first sight and publishes once 0.0499 s
		// have passed. The clock is not restarted by further changes, so a value that changes on
		// every frame still publishes about every 0.05 s. For example, seen at 1.000, held at
		// 1.030, published at 1.050.
		when {
			next == display -> pendingSince = null
			// A discrete field changed: publish at once.
			!next.discreteEquals(display) -> publish(next)
			else -> {
				val since = pendingSince
				when {
					since == null -> pendingSince = now
					// 0.0499 sits just under DISPLAY_INTERVAL, so frames spaced exactly 0.05 s
					// apart still publish despite floating-point rounding.
					now - since >= 0.0499 -> publish(next)
				}
			}
		}
		// This runs on every refresh, including ones that published nothing.
		onNativeRefresh?.invoke()
	}

	private fun publish(next: CockpitSnapshot) {
		display = next
		pendingSince = null
	}

	private fun noteStallEdge() {
		syncGate()
		if (restartDenied()) showRestartNotice()
	}

	/** Show the stage hint for [STAGE_HINT_SECONDS]. */
	fun flashStageHint(kind: StageHintKind) {
		checkOpen()
		stageHintUntil = nowSeconds() + STAGE_HINT_SECONDS
		// The deadline is always extended, but the state is written only when the kind differs.
		if (stageHint != kind) stageHint = kind
	}

	/** Toggle the ignition: start or stop the engine. */
	fun toggleIgnition(): Boolean {
		checkOpen()
		val done = session.toggleIgnition()
		refresh()
		syncGate()
		return done
	}

	/** Set a pedal's travel. */
	fun setPedal(pedal: Pedal, value: Double) {
		checkOpen()
		when (pedal) {
			Pedal.THROTTLE -> session.setThrottle(value)
			Pedal.BRAKE -> session.setBrake(value)
			Pedal.CLUTCH -> session.setClutchPedal(value)
		}
		refresh()
	}

	/** Let a pedal come back: throttle and brake go to zero, the clutch
	 *  pedal is released in the session. */
	fun releasePedal(pedal: Pedal) {
		checkOpen()
		when (pedal) {
			Pedal.THROTTLE -> session.setThrottle(0.0)
			Pedal.BRAKE -> session.setBrake(0.0)
			Pedal.CLUTCH -> session.releaseClutchPedal()
		}
		refresh()
	}

	/** Withdraw a pedal's input: throttle and brake go to zero, the clutch
	 *  pedal is cancelled in the session. */
	fun cancelPedal(pedal: Pedal) {
		checkOpen()
		when (pedal) {
			Pedal.THROTTLE -> session.setThrottle(0.0)
			Pedal.BRAKE -> session.setBrake(0.0)
			Pedal.CLUTCH -> session.cancelClutchPedal()
		}
		refresh()
	}

	/** Set the analog drive axes. */
	fun setDriveAxes(axes: DriveAxes) {
		checkOpen()
		session.setDriveAxes(axes)
		refresh()
	}

	/** Arm the standstill blip; returns whether it was armed. */
	fun armStandstillBlip(): Boolean {
		checkOpen()
		val armed = session.armStandstillBlip()
		refresh()
		return armed
	}

	/** True when the current native view reports the mode sweep ready. */
	internal fun modeSweepReadyNow(): Boolean {
		checkOpen()
		return session.readView()?.modeSweepReady == true
	}

	/** Release every held input: the pedals, a gate drag and a pending launch. */
	fun releaseHeldInputs() {
		checkOpen()
		session.releasePedals()
		// A gate cancel is sent only while a drag is in progress.
		if (gateKnob.dragging) adoptKnob(GateKnobSnapshot.from(session.gateCancel()))
		session.cancelLaunch()
		refresh()
	}

	/** Cancel a pending launch; refreshes only when something was cancelled. */
	fun cancelLaunch() {
		checkOpen()
		if (session.cancelLaunch()) refresh()
	}

	/** Settle the controls in the session, then re-sync the gate. */
	fun settleControls() {
		checkOpen()
		session.settleControls()
		refresh()
		syncGate()
	}

	/** Select a gear directly; the returned code says how the engine treated it. */
	fun requestGear(gear: Int): Int {
		checkOpen()
		val code = session.requestGear(gear)
		noteGearResult(code, gear)
		refresh()
		syncGate()
		return code
	}

	/**
	 * Move one position in the given direction. The current gear is
	 * captured before the native request, so a notice names the gear held
	 * before it.
	 */
	fun nudgeGear(direction: Int): Int {
		checkOpen()
		// The gear is read from latest before the native call changes it.
		val attempted = latest.gear
		val code = session.nudgeGear(direction)
		noteGearResult(code, attempted)
		refresh()
		return code
	}

	/**
	 * Select an engine preset, then apply its stored tuning when
	 * [storedTuning] is set.
	 */
	fun setEngine(engine: Int) {
		checkOpen()
		session.setEngine(engine)
		// The stored tuning is applied after the preset, so selecting the preset cannot overwrite
		// it.
		storedTuning?.let { session.setEngineTuning(it(engine)) }
		refresh()
		syncGate()
	}

	/** Apply an edited tuning immediately. */
	fun setEngineTuning(tuning: NativeEngineTuning?) {
		checkOpen()
		session.setEngineTuning(tuning)
		refresh()
	}

	/**
	 * Supply the core with backfire entropy.
	 */
	fun seedPopEntropy(entropy: Long) {
		checkOpen()
		session.seedPopEntropy(entropy)
	}

	/** Supplies the stored tuning for an engine preset. */
	internal var storedTuning: ((Int) -> NativeEngineTuning)? = null

	/** Select the transmission; clears the gate layout, the knob and the
	 * gear notice. */
	fun setTransmission(transmission: Int) {
		checkOpen()
		session.setTransmission(transmission)
		gateLayout = null
		// Skipping engagement observation keeps the reset knob's epoch from firing onGateEngaged
		// or replacing the stored epoch.
		adoptKnob(GateKnobSnapshot.from(NativeGateKnob()), observeEngagement = false)
		gearNotice = null
		refresh()
	}

	/** Select the exhaust. */
	fun setExhaust(exhaust: Int) {
		checkOpen()
		session.setExhaust(exhaust)
		refresh()
	}

	/** Select the sound tune. */
	fun setSoundTune(tune: Int) {
		checkOpen()
		session.setSoundTune(tune)
		refresh()
	}

	/** Turn backfire pop sounds on or off. */
	fun setPopSound(on: Boolean) {
		checkOpen()
		session.setPopSound(on)
		refresh()
	}

	/** Select the clutch mode. */
	fun setClutchMode(mode: Int) {
		checkOpen()
		session.setClutchMode(mode)
		refresh()
		syncGate()
	}

	/** Lay out the gate for the given size; only the manual transmission has one. */
	fun layoutGate(width: Double, height: Double) {
		checkOpen()
		if (latest.transmissionKind != MANUAL_TRANSMISSION) return
		gateLayout = session.gateLayout(width, height)?.let(GateLayoutSnapshot::from)
		syncGate()
	}

	/** A pointer went down on the knob. */
	fun gateBegin() {
		checkOpen()
		// The knob is set directly here, not through adoptKnob, because the lever slot must see
		// begin, not observe.
		val next = GateKnobSnapshot.from(session.gateBegin())
		gateKnob = next
		observeEngagement(next)
		leverSlot.begin(next)
		gateSeated = next.dragging && next.seated
		refresh()
	}

	/** The held pointer is at (x, y); returns the request result, if any. */
	fun gateMove(x: Double, y: Double): Int? {
		checkOpen()
		adoptKnob(GateKnobSnapshot.from(session.gateMove(x, y)))
		val requested = noteGateRequest()
		refresh()
		return requested
	}

	/** The held pointer came up. */
	fun gateEnd(): Int? {
		checkOpen()
		val next = GateKnobSnapshot.from(session.gateEnd())
		gateKnob = next
		observeEngagement(next)
		// The lever slot sees the drag end before gateSeated is cleared.
		val presented = leverSlot.end(next)
		gateSeated = false
		val requested = noteGateRequest()
		if (next.leverMiss) onLeverMiss?.invoke()
		if (presented) onLeverSlot?.invoke()
		refresh()
		return requested
	}

	/** The grab was swept away. */
	fun gateCancel() {
		checkOpen()
		adoptKnob(GateKnobSnapshot.from(session.gateCancel()))
		refresh()
	}

	/** A key moved the knob; returns the request result, if any. */
	fun gateKey(key: Int): Int? {
		checkOpen()
		adoptKnob(GateKnobSnapshot.from(session.gateKey(key)))
		val requested = noteGateRequest()
		refresh()
		return requested
	}

	/** A rejected request shows its notice; an accepted request, or an
	 * unchanged one already in its gear, clears it. */
	private fun noteGateRequest(): Int? {
		// A negative lastRequested means the knob made no gear request.
		if (gateKnob.lastRequested < 0) return null
		val reason = when (gateKnob.rejectCause) {
			NativeAbi.GATE_REJECT_CLUTCH -> GearNotice.Reason.CLUTCH
			NativeAbi.GATE_REJECT_CLUTCH_ORDER -> GearNotice.Reason.CLUTCH_ORDER
			NativeAbi.GATE_REJECT_ENGINE_OFF -> GearNotice.Reason.ENGINE_OFF
			NativeAbi.GATE_REJECT_UNSUPPORTED -> GearNotice.Reason.UNSUPPORTED
			else -> null
		}
		if (reason != null) {
			gearNotice = GearNotice(reason, gateKnob.lastRequested, nowSeconds() + NOTICE_SECONDS)
		} else if (gateKnob.lastRequest == GEAR_ACCEPTED ||
			(
				gateKnob.lastRequest == GEAR_UNCHANGED &&
					gateKnob.lastRequested == gateKnob.actual
				)
		) {
			gearNotice = null
		} else {
			// The outcome is neither a rejection nor a clearing one, so the notice stays as it is
			// and no result is returned.
			return null
		}
		return gateKnob.lastRequest
	}

	private fun syncGate(playEngagement: Boolean = true) {
		// Only the manual transmission has a gate knob to follow.
		if (latest.transmissionKind == MANUAL_TRANSMISSION) {
			adoptKnob(GateKnobSnapshot.from(session.gateKnob()), playEngagement = playEngagement)
		}
	}

	private fun adoptKnob(
		next: GateKnobSnapshot,
		observeEngagement: Boolean = true,
		playEngagement: Boolean = true,
	) {
		gateKnob = next
		if (observeEngagement) observeEngagement(next, playEngagement = playEngagement)
		// The lever slot observes every adopted knob, even when engagement is not observed.
		leverSlot.observe(next, nowSeconds())
		gateSeated = next.dragging && next.seated
	}

	/** Called at the end of every [refresh]. */
	internal var onNativeRefresh: (() -> Unit)? = null

	/** Called when the lever slot reports a step or a drag ends on one. */
	internal var onLeverSlot: (() -> Unit)? = null

	/** Called when a gate drag ends in a lever miss. */
	internal var onLeverMiss: (() -> Unit)? = null

	/** Called when the knob's engage epoch changes and engagement is played. */
	internal var onGateEngaged: (() -> Unit)? = null

	private fun observeEngagement(next: GateKnobSnapshot, playEngagement: Boolean = true) {
		// This fires on any change of epoch, not only an increase. The counter starts at 0, so the
		// first knob with a nonzero epoch counts as an engagement.
		if (next.engageEpoch != engageEpoch) {
			engageEpoch = next.engageEpoch
			if (playEngagement) onGateEngaged?.invoke()
		}
	}

	/** A gear request result becomes a notice; accepted and unchanged
	 * results clear it, unknown codes leave it as it is. */
	private fun noteGearResult(code: Int, gear: Int) {
		// Code 5 is the engine-off denial.
		gearNotice = when (code) {
			GEAR_ACCEPTED, GEAR_UNCHANGED -> null
			GEAR_DENIED_CLUTCH ->
				GearNotice(GearNotice.Reason.CLUTCH, gear, nowSeconds() + NOTICE_SECONDS)
			GEAR_DENIED_UNSUPPORTED ->
				GearNotice(GearNotice.Reason.UNSUPPORTED, gear, nowSeconds() + NOTICE_SECONDS)
			NativeAbi.GEAR_DENIED_ENGINE_OFF ->
				GearNotice(GearNotice.Reason.ENGINE_OFF, gear, nowSeconds() + NOTICE_SECONDS)
			else -> gearNotice
		}
	}

	override fun close() {
		check(Thread.currentThread() === owner) {
			"cockpit model closed from another thread"
		}
		// The thread check comes first, so a repeated close from another thread still throws.
		// closed is set only after session.close returns, so a throwing close can be retried.
		if (closed) return
		session.close()
		closed = true
	}

	companion object {
		/** Minimum interval, in seconds, between publishes of changes in
		 * continuous fields alone. */
		const val DISPLAY_INTERVAL = 0.05

		/** How long a gear notice stays, in seconds. */
		const val NOTICE_SECONDS = 4.0

		/** How long the stage hint stays, in seconds. */
		const val STAGE_HINT_SECONDS = 2.2

		private const val NO_GEAR = -1
		/**
		 * The infinite expiry means the refresh expiry check can never remove this notice.
		 */
		private val WAITING_NOTICE =
			GearNotice(GearNotice.Reason.WAITING, NO_GEAR, Double.POSITIVE_INFINITY)
		/**
		 * MANUAL_TRANSMISSION and GEAR_ACCEPTED share the value 0 but belong to separate code
		 * spaces.
		 */
		private const val MANUAL_TRANSMISSION = 0
		private const val GEAR_ACCEPTED = 0
		private const val GEAR_UNCHANGED = 1

		/** True when a running snapshot is followed by a stopped one in phase 9. */
		fun isStallEdge(previous: CockpitSnapshot, next: CockpitSnapshot) =
			previous.running && !next.running && next.phase == CockpitPresentation.PHASE_STALLED

		private const val GEAR_DENIED_CLUTCH = 2
		private const val GEAR_DENIED_UNSUPPORTED = 3
	}
}
