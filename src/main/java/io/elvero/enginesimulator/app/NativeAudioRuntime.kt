/*
 * Keeps one native audio output open for an engine session and republishes the session's audio
 * flags to it on a repeating pulse. start opens the output and posts the pulse on the ticker. Each
 * tick reopens the output after a route change, a restart request or a rate mismatch, then
 * publishes the flags with the current wall time and checks that rendered frames keep advancing.
 * Failures release the output and count toward MAX_AUTO_RETRIES, after which retries wait for
 * retryAfterUserAction. All public calls must come from the constructing thread and must come
 * before close.
 */
package io.elvero.enginesimulator.app

import android.os.SystemClock
import io.elvero.enginesimulator.core.JniAdvancedGateway
import kotlin.math.roundToInt
import kotlin.random.Random

/** Opens, publishes to and supervises the native audio output of one engine session on its owner thread. */
class NativeAudioRuntime(
    private val session: Long,
    private val gateway: AudioOutputGateway,
    private val flags: () -> EngineAudioFlags,
    private val ticker: AudioTicker = HandlerAudioTicker(),
    private val nowMs: () -> Double = { SystemClock.elapsedRealtimeNanos() / 1_000_000.0 },
    private val processorSeed: () -> Int = { Random.nextInt(1, Int.MAX_VALUE) },
    private val cues: CueBus = CueBus(),
) : AutoCloseable {
    companion object {
        /**
         * PUBLISH_MS paces ticks while an output is open or busy IO is awaited, RETRY_MS paces
         * reopen attempts, and RENDER_PROGRESS_TIMEOUT_MS bounds both render stalls and busy-IO
         * waits.
         */
        const val PUBLISH_MS = 25L
        const val RETRY_MS = 1_000L
        const val RENDER_PROGRESS_TIMEOUT_MS = 3_000L
        const val MAX_AUTO_RETRIES = 3
        const val BANK_SEED = 1_739

        /**
         * Unpacks EngineAudioFlags into the separate muted, paused and hidden booleans the JNI
         * calls take, and rounds the native sample rate to an Int.
         */
        fun nativeGateway(advanced: JniAdvancedGateway): AudioOutputGateway = object : AudioOutputGateway {
            override fun available() = advanced.audioOutputAvailable()
            override fun ioBusy() = advanced.audioIoBusy()
            override fun open(
                session: Long,
                bankSeed: Int,
                processorSeed: Int,
                silenced: Boolean,
            ) = advanced.openAudioOutput(session, bankSeed, processorSeed, silenced)
            override fun publish(
                audio: Long,
                session: Long,
                flags: EngineAudioFlags,
                wallMs: Double,
            ) = advanced.publishAudio(audio, session, flags.muted, flags.paused, flags.hidden, wallMs)
            override fun immediate(
                audio: Long,
                session: Long,
                flags: EngineAudioFlags,
            ) = advanced.setAudioImmediate(audio, session, flags.muted, flags.paused, flags.hidden)
            override fun cancel(audio: Long) = advanced.cancelPendingBangs(audio)
            override fun collect(audio: Long) = advanced.collectAudio(audio)
            override fun needsRestart(audio: Long) = advanced.audioNeedsRestart(audio)
            override fun renderedFrames(audio: Long) = advanced.audioRenderedFrames(audio)
            override fun destroy(audio: Long) = advanced.destroyAudio(audio)
            override fun sampleRate(audio: Long) = advanced.audioOutputSampleRate(audio).roundToInt()
            override fun rateMismatch(audio: Long, session: Long) =
                advanced.audioRateMismatch(audio, session)
        }

        /**
         * Uses the same BANK_SEED that openAudioOutput receives, so cues and the output are built
         * from one bank.
         */
        fun nativeCueSource(advanced: JniAdvancedGateway): CueSource =
            CueSource.core(bankSeed = BANK_SEED, pcm = advanced::cuePcm)
    }

    var status = EngineAudioStatus.IDLE
        private set
    // Fired only when the status actually changes, on the owner thread.
    var onStatus: ((EngineAudioStatus) -> Unit)? = null
    private val owner = Thread.currentThread()
    // Native output handle, where 0 means no output is open and every gateway call is skipped.
    private var audio = 0L
    private var wanted = false
    private var closed = false
    private var outputRouteChanged = false
    private var systemInterrupted = false
    private var failedAttempts = 0
    private var awaitingUser = false
    // Time the current busy-IO wait began, or null when not waiting.
    private var ioWaitSince: Double? = null
    // Frame count at the last watch reset, used to measure sustained progress.
    private var renderStartFrames = 0L
    private var lastRenderedFrames = 0L
    private var lastRenderAt = 0.0
    private var renderSampleRate = 0
    private var renderWasSilenced = false

    private fun checkOpen() {
        check(Thread.currentThread() === owner) {
            "audio runtime called from another thread"
        }
        check(!closed) { "audio runtime is closed" }
    }

    private fun setStatus(next: EngineAudioStatus) {
        if (status != next) {
            status = next
            onStatus?.invoke(next)
        }
    }

    // No-op while already wanted or when no output exists on the device; otherwise clears all
    // retry state.
    fun start() {
        checkOpen()
        if (wanted || !gateway.available()) return
        wanted = true
        failedAttempts = 0
        awaitingUser = false
        ioWaitSince = null
        // No pulse is posted here, so once the interruption clears, opening waits for
        // retryAfterUserAction.
        if (systemInterrupted) {
            setStatus(EngineAudioStatus.INTERRUPTED)
            return
        }
        openAndPublish()
        schedule()
    }

    fun syncBoundary() {
        checkOpen()
        if (audio == 0L) return
        val current = flags()
        gateway.immediate(audio, session, current)
        cues.setSilenced(current.silenced)
        // Silenced output is not expected to advance, so the watch restarts both entering and
        // leaving silence.
        if (current.silenced || renderWasSilenced) resetRenderWatch(current)
    }

    fun armCues() {
        checkOpen()
        cues.arm()
    }

    fun playCue(kind: CueKind) {
        checkOpen()
        if (audio == 0L) return
        cues.setSilenced(flags().silenced)
        cues.play(kind)
    }

    fun onOutputRouteChanged() {
        checkOpen()
        // Only recorded; the next tick releases and reopens the output.
        if (wanted) outputRouteChanged = true
    }

    fun onInterruptionChanged(active: Boolean) {
        checkOpen()
        if (active == systemInterrupted) return
        systemInterrupted = active
        // Clearing an interruption does nothing here, while starting one drops the output and the
        // pending pulse.
        if (active) {
            awaitingUser = false
            ioWaitSince = null
            outputRouteChanged = false
            ticker.cancel(pulse)
            releaseAudio()
            if (wanted) setStatus(EngineAudioStatus.INTERRUPTED)
        }
    }

    fun retryAfterUserAction() {
        checkOpen()
        // Runs only while wanted, no interruption is active and the status is FAILED or
        // INTERRUPTED.
        if (
            !wanted ||
            systemInterrupted ||
            (status != EngineAudioStatus.FAILED &&
                status != EngineAudioStatus.INTERRUPTED)
        ) {
            return
        }
        awaitingUser = false
        failedAttempts = 0
        ioWaitSince = null
        openAndPublish()
        schedule()
    }

    private val pulse = object : Runnable {
        override fun run() {
            // Returns without rescheduling once stopped or closed.
            if (!wanted || closed) return
            tick()
            schedule()
        }
    }

    private fun tick() {
        checkOpen()
        if (
            audio != 0L &&
            (outputRouteChanged ||
                gateway.needsRestart(audio) ||
                gateway.rateMismatch(audio, session))
        ) {
            releaseAudio()
        }
        // Cleared even when no output was open, so the change cannot cause a second restart later.
        outputRouteChanged = false
        if (audio == 0L) {
            openAndPublish()
            // Returns before publishing; schedule then picks the pace from the state
            // openAndPublish left.
            return
        }
        val current = flags()
        // collect runs only after a successful publish because && short-circuits.
        val published = gateway.publish(audio, session, current, nowMs()) &&
            gateway.collect(audio)
        if (!published) {
            fail()
            return
        }
        if (current.silenced || renderWasSilenced) {
            resetRenderWatch(current)
            return
        }
        // A render that stalls counts as a failure; sustained progress clears the retry count.
        val frames = gateway.renderedFrames(audio)
        if (frames != lastRenderedFrames) {
            lastRenderedFrames = frames
            lastRenderAt = nowMs()
            // At 48000 Hz the threshold is 48000 * 3000 / 1000 = 144000 frames, so three seconds
            // of rendered audio since the last reset clears failedAttempts.
            if (renderSampleRate > 0 &&
                (frames - renderStartFrames).toDouble() >=
                    renderSampleRate * RENDER_PROGRESS_TIMEOUT_MS / 1_000L
            ) {
                failedAttempts = 0
            }
        } else if (nowMs() - lastRenderAt >= RENDER_PROGRESS_TIMEOUT_MS) {
            fail()
        }
    }

    private fun resetRenderWatch(current: EngineAudioFlags) {
        renderStartFrames = gateway.renderedFrames(audio)
        lastRenderedFrames = renderStartFrames
        lastRenderAt = nowMs()
        renderWasSilenced = current.silenced
    }

    private fun schedule() {
        // Cancelling first keeps at most one pulse pending.
        ticker.cancel(pulse)
        if (!wanted || closed) return
        when {
            audio != 0L -> ticker.post(PUBLISH_MS, pulse)
            // Posts nothing while the user must act or an interruption is active.
            awaitingUser || systemInterrupted ||
                status == EngineAudioStatus.INTERRUPTED -> Unit
            ioWaitSince != null -> ticker.post(PUBLISH_MS, pulse)
            else -> ticker.post(RETRY_MS, pulse)
        }
    }

    private fun openAndPublish() {
        val current = flags()
        // While hidden, nothing opens and a FAILED status is kept rather than replaced with
        // WAITING.
        if (current.hidden) {
            ioWaitSince = null
            if (status != EngineAudioStatus.FAILED) setStatus(EngineAudioStatus.WAITING)
            return
        }
        if (gateway.ioBusy()) {
            val now = nowMs()
            val since = ioWaitSince ?: now.also { ioWaitSince = it }
            // If busy IO is first seen at 1000 ms and persists at 4000 ms, the status becomes
            // FAILED and awaitingUser stops further pulses.
            if (now - since >= RENDER_PROGRESS_TIMEOUT_MS) {
                awaitingUser = true
                setStatus(EngineAudioStatus.FAILED)
            } else {
                setStatus(EngineAudioStatus.WAITING)
            }
            return
        }
        ioWaitSince = null
        // Opens silenced when the flags are muted or paused.
        audio = gateway.open(
            session,
            BANK_SEED,
            processorSeed(),
            current.muted || current.paused,
        )
        if (audio == 0L) {
            fail()
            return
        }
        // All three calls must succeed, in order, before the output counts as running.
        val ready = gateway.immediate(audio, session, current) &&
            gateway.publish(audio, session, current, nowMs()) &&
            gateway.collect(audio)
        if (!ready) {
            fail()
            return
        }
        // A fresh output starts counting from zero frames.
        lastRenderedFrames = 0
        renderStartFrames = 0
        renderSampleRate = gateway.sampleRate(audio)
        lastRenderAt = nowMs()
        renderWasSilenced = current.silenced
        cues.graphOpened(current.silenced, renderSampleRate)
        setStatus(EngineAudioStatus.RUNNING)
    }

    private fun fail() {
        releaseAudio()
        failedAttempts += 1
        // With MAX_AUTO_RETRIES at 3, failures one to three retry after RETRY_MS and the fourth in
        // a row waits for the user.
        if (failedAttempts > MAX_AUTO_RETRIES) awaitingUser = true
        setStatus(EngineAudioStatus.FAILED)
    }

    fun stop() {
        checkOpen()
        wanted = false
        outputRouteChanged = false
        awaitingUser = false
        failedAttempts = 0
        ioWaitSince = null
        ticker.cancel(pulse)
        releaseAudio()
        setStatus(EngineAudioStatus.IDLE)
    }

    private fun releaseAudio() {
        if (audio == 0L) return
        cues.graphClosed()
        // Pushes hidden flags before cancelling and destroying, and zeroes the handle so later
        // calls skip it.
        gateway.immediate(audio, session, flags().copy(hidden = true))
        gateway.cancel(audio)
        gateway.destroy(audio)
        audio = 0
    }

    override fun close() {
        // Idempotent; stop still runs checkOpen, so the first close must come from the owner
        // thread.
        if (closed) return
        stop()
        closed = true
    }
}
