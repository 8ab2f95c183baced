/*
 * Turns a cockpit snapshot plus engine and transmission keys into an immutable record of string
 * resource ids, formatted text and gear-button rows for the touch cockpit. The companion's lookups
 * map integer codes and catalog keys to resources and throw through error() on any value they
 * don't list. from() calls them in one pass to fill every field. Other helpers compute tach
 * labels, shift-lamp positions, a supported language code and its digit grouping, the engine sheet
 * order, the sound sections for an engine, and the launch-mark triangle. Apart from constant
 * tables, each function depends only on its arguments.
 */
package io.elvero.enginesimulator.cockpit

import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.core.EngineDescriptor
import io.elvero.enginesimulator.core.NativeAbi
import io.elvero.enginesimulator.design.DTLaunch
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.persistence.TuningRows
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Immutable presentation state for the touch cockpit.
 */
internal data class CockpitPresentation(
    val engineNameRes: Int,
    val exhaustNameRes: Int,
    val tuneNameRes: Int,
    val transmissionNameRes: Int,
    val gearReadout: String,
    val drivetrainLabel: String,
    val manualCaptionId: String?,
    val phaseLabelRes: Int,
    val phaseTone: PhaseTone,
    val detailRes: Int?,
    val digitalRpm: String,
    val limiter: Boolean,
    val ignitionMode: IgnitionMode,
    val ignitionLabelRes: Int,
    val gearRows: List<List<GearCellPresentation>>,
    val launchMarkDeg: Double? = null,
    val launchMarkAlpha: Float = 0f,
    val launchLamps: Boolean = false,
    val speedText: String? = null,
) {
    /**
     * soundSections decides which of these sections appear for an engine and in what order.
     */
    enum class SoundSection {
        ENGINE_SOUND,
        FIXED_VOICE_NOTE,
        FIXED_VOICE_WITH_POPS_NOTE,
        FIXED_VOICE_INDUCTION_NOTE,
        EXHAUST,
        TUNE,
        ENGINE_TUNING,
        POPS,
    }

    companion object {
        /**
         * These codes are compared with the snapshot's transmissionKind in gearRows and from; any
         * other kind makes gearRows throw.
         */
        private const val TX_MANUAL = 0
        private const val TX_AUTO = 1
        private const val TX_DCT = 2

        /**
         * Named phase codes shared by phaseLabelRes and phaseTone, where phases 0 to 7 appear as
         * literals.
         */
        const val PHASE_LAUNCH = 8
        const val PHASE_LIMITER = 3
        /**
         * NONE and LAUNCH both give the mark zero alpha, so the mark shows only for READY and
         * STAGED. STAGED also switches the launch phase label and lights the launch lamps.
         */
        const val LAUNCH_CUE_NONE = 0
        const val LAUNCH_CUE_READY = 1
        const val LAUNCH_CUE_STAGED = 2
        const val LAUNCH_CUE_LAUNCH = 3

        const val LAUNCH_PHASE_NONE = 0
        const val LAUNCH_PHASE_STAGED = 1
        const val LAUNCH_PHASE_LAUNCH = 2
        const val LAUNCH_PHASE_SETTLE = 3

        /**
         * Detail codes handled by detailRes beyond the literal codes 1 to 7; code 0 means no
         * detail line.
         */
        const val DETAIL_RELEASE_BRAKE = 8
        const val DETAIL_RELEASE_CLUTCH = 9
        const val DETAIL_WAITING_SELECT_FIRST = 10
        const val DETAIL_RESTART_DIRECT = 11
        const val DETAIL_WAITING_RELEASE_BRAKE = 12

        /**
         * Any key not listed throws, so an engine added to the catalog also needs an entry here
         * and in engineSummaryRes.
         */
        fun engineNameRes(key: String): Int = when (key) {
            "i4-turbo" -> R.string.engine_i4_turbo
            "v6-mid" -> R.string.engine_v6_mid
            "v8-low" -> R.string.engine_v8_low
            "i5-turbo" -> R.string.engine_i5_turbo
            "rotary-2" -> R.string.engine_rotary2
            "f6-40" -> R.string.engine_f6_forty
            "v8-40" -> R.string.engine_v8_forty
            "i4-high" -> R.string.engine_i4_high
            "i6-twin" -> R.string.engine_i6_twin
            "i3-compact" -> R.string.engine_i3_compact
            "v10-high" -> R.string.engine_v10_high
            "v12-smooth" -> R.string.engine_v12_smooth
            else -> error("Unknown C catalog engine key: $key")
        }

        fun engineSummaryRes(key: String): Int = when (key) {
            "i4-turbo" -> R.string.engine_i4_turbo_summary
            "v6-mid" -> R.string.engine_v6_mid_summary
            "v8-low" -> R.string.engine_v8_low_summary
            "i5-turbo" -> R.string.engine_i5_turbo_summary
            "rotary-2" -> R.string.engine_rotary2_summary
            "f6-40" -> R.string.engine_f6_forty_summary
            "v8-40" -> R.string.engine_v8_forty_summary
            "i4-high" -> R.string.engine_i4_high_summary
            "i6-twin" -> R.string.engine_i6_twin_summary
            "i3-compact" -> R.string.engine_i3_compact_summary
            "v10-high" -> R.string.engine_v10_high_summary
            "v12-smooth" -> R.string.engine_v12_smooth_summary
            else -> error("Unknown C catalog engine key: $key")
        }

        /**
         * The lamp at SHIFT_LAMP_HOT_FROM is the first one counted as hot; with five lamps, that
         * means indices 3 and 4.
         */
        const val SHIFT_LAMP_COUNT = 5
        const val SHIFT_LAMP_HOT_FROM = 3

        /**
         * Lamps sit 9.2 units apart from x = 78, so index 0 is at 78 and index 4 is at 114.8.
         */
        fun shiftLampX(index: Int): Float = 78f + index * 9.2f

        const val PHASE_STALLED = 9
        const val PHASE_STALLING = 10

        /**
         * Each step is 500 rpm. A label appears only on even steps whose rpm is a multiple of the
         * label step, and it shows thousands. With scaleMax 9000, step 6 gives "3" and step 5
         * gives null. With scaleMax 12000, step 6 (3000 rpm) gives null and step 8 gives "4".
         */
        fun tachLabel(step: Int, scaleMax: Double): String? {
            val stepRpm = 500 * step
            val labelStepRpm = tachLabelStepRpm(scaleMax)

            if (step % 2 != 0 || stepRpm % labelStepRpm != 0) return null
            return (step / 2).toString()
        }

        /**
         * Only a scale strictly above 10000 widens the spacing; exactly 10000 still labels every
         * 1000 rpm.
         */
        fun tachLabelStepRpm(scaleMax: Double): Int =
            if (scaleMax > 10000.0) 2000 else 1000

        // Engines listed here lead the sheet in this order; unlisted engines fill in before the
        // first listed rotary, and unlisted rotaries go last.
        val SHEET_ORDER_KEYS = listOf(
            "i6-twin", "i3-compact", "i4-high", "i4-turbo", "i5-turbo", "v6-mid",
            "f6-40", "v8-40", "v8-low", "v10-high", "v12-smooth", "rotary-2",
        )

        /**
         * Rotary status comes from the layout, not the key. For [v8-low, x with layout "I4",
         * rotary-2, y with layout "R3"], the result is [v8-low, x, rotary-2, y]. With no listed
         * rotary present, unlisted non-rotaries follow every listed engine. An empty input returns
         * an empty list.
         */
        fun <T> sheetEngineOrder(
            engines: List<T>,
            key: (T) -> String,
            layout: (T) -> String,
        ): List<T> {
            // Engines sharing a key keep their input order within that key's slot.
            val ordered = SHEET_ORDER_KEYS.flatMap { orderKey -> engines.filter { key(it) == orderKey } }
            val unlisted = engines.filter { key(it) !in SHEET_ORDER_KEYS }
            val unlistedOthers = unlisted.filter { !isRotaryLayout(layout(it)) }
            val unlistedRotaries = unlisted.filter { isRotaryLayout(layout(it)) }
            // This is -1 when no listed rotary is present; both branches below check for that
            // before slicing.
            val firstRotary = ordered.indexOfFirst { isRotaryLayout(layout(it)) }

            return (if (firstRotary < 0) ordered else ordered.subList(0, firstRotary))
                .plus(unlistedOthers)
                .plus(if (firstRotary < 0) emptyList() else ordered.subList(firstRotary, ordered.size))
                .plus(unlistedRotaries)
        }

        /**
         * Orders EngineDescriptor values by their key and layout.
         */
        fun sheetEngineOrder(engines: List<EngineDescriptor>): List<EngineDescriptor> =
            sheetEngineOrder(engines, EngineDescriptor::key, EngineDescriptor::layout)

        /**
         * The three engine sets are nested. i4-turbo is in all three, f6-40 is fixed voice and
         * keeps pop control, and v8-40 is fixed voice only.
         */
        fun isFixedVoice(engineKey: String): Boolean =
            engineKey == "i4-turbo" || engineKey == "v8-40" || engineKey == "f6-40"

        fun keepsPopControl(engineKey: String): Boolean =
            engineKey == "i4-turbo" || engineKey == "f6-40"

        fun hasReferenceInduction(engineKey: String): Boolean =
            engineKey == "i4-turbo"

        /**
         * Induction is checked first because i4-turbo also satisfies keepsPopControl.
         */
        fun fixedVoiceNoteRes(engineKey: String): Int =
            when {
                hasReferenceInduction(engineKey) -> R.string.sound_fixed_voice_induction
                keepsPopControl(engineKey) -> R.string.sound_fixed_voice_with_pops
                else -> R.string.sound_fixed_voice
            }

        /**
         * Traced cases for a non-rotary layout with non-empty tuning rows. A non-fixed engine gets
         * ENGINE_SOUND, EXHAUST, TUNE, ENGINE_TUNING and POPS. i4-turbo gets ENGINE_SOUND,
         * FIXED_VOICE_INDUCTION_NOTE, ENGINE_TUNING and POPS. f6-40 gets ENGINE_SOUND,
         * FIXED_VOICE_WITH_POPS_NOTE and POPS. v8-40 gets ENGINE_SOUND and FIXED_VOICE_NOTE.
         */
        fun soundSections(
            engineKey: String,
            engineLayout: String = "",
            tuningRows: TuningRows? = null,
        ): List<SoundSection> {
            val fixedVoice = isFixedVoice(engineKey)
            // Tuning needs present, non-empty rows and a non-rotary layout. A fixed voice also
            // needs the reference induction. The default empty layout does not count as rotary.
            val tuningSections =
                if (
                    tuningRows != null &&
                    !tuningRows.isEmpty &&
                    !isRotaryLayout(engineLayout) &&
                    (!fixedVoice || hasReferenceInduction(engineKey))
                ) {
                    listOf(SoundSection.ENGINE_TUNING)
                } else {
                    emptyList()
                }
            // POPS is dropped only for fixed-voice engines without pop control, which is v8-40
            // here.
            val popSections = if (fixedVoice && !keepsPopControl(engineKey)) {
                emptyList()
            } else {
                listOf(SoundSection.POPS)
            }

            // Fixed-voice engines replace the exhaust and tune pickers with a single note section.
            if (!fixedVoice) {
                return listOf(
                    SoundSection.ENGINE_SOUND,
                    SoundSection.EXHAUST,
                    SoundSection.TUNE,
                ) + tuningSections + popSections
            }

            // Uses the same precedence as fixedVoiceNoteRes, so the section and its note text
            // always agree.
            val noteSection = when {
                hasReferenceInduction(engineKey) -> SoundSection.FIXED_VOICE_INDUCTION_NOTE
                keepsPopControl(engineKey) -> SoundSection.FIXED_VOICE_WITH_POPS_NOTE
                else -> SoundSection.FIXED_VOICE_NOTE
            }
            return listOf(SoundSection.ENGINE_SOUND, noteSection) + tuningSections + popSections
        }

        fun isTurboAspiration(aspiration: Int): Boolean =
            aspiration == NativeAbi.ASPIRATION_SINGLE_TURBO || aspiration == NativeAbi.ASPIRATION_TWIN_TURBO

        /**
         * An aspiration code outside the three NativeAbi values throws.
         */
        fun engineAspirationRes(aspiration: Int): Int = when (aspiration) {
            NativeAbi.ASPIRATION_NA -> R.string.engine_aspiration_na
            NativeAbi.ASPIRATION_TWIN_TURBO -> R.string.engine_aspiration_twin_turbo
            NativeAbi.ASPIRATION_SINGLE_TURBO -> R.string.engine_aspiration_turbo
            else -> error("Unknown C aspiration: $aspiration")
        }

        /**
         * These are the only codes appLanguage returns, and they match the keys of
         * REDLINE_GROUPING.
         */
        val APP_LANGUAGES = listOf(
            "ko", "en", "ja", "zh-Hans", "zh-Hant", "de", "fr", "es", "pt-BR", "it", "ru", "tr", "id", "vi", "th", "ar", "hi",
        )

        /**
         * Walks the locales in list order and returns the first mapped code that is supported; an
         * empty list or no match gives "en". For Chinese, a Hant script, or no script with region
         * TW, HK or MO, gives zh-Hant; anything else, including Hans in TW, gives zh-Hans. Any
         * Portuguese region maps to pt-BR, and both "in" and "id" yield "id". For example, [xx,
         * de-AT] gives "de".
         */
        fun appLanguage(locales: List<Locale>): String = locales.firstNotNullOfOrNull { locale ->
            val candidate = when (locale.language) {
                "zh" -> if (locale.script == "Hant" || (locale.script.isEmpty() && locale.country in setOf("TW", "HK", "MO"))) {
                    "zh-Hant"
                } else {
                    "zh-Hans"
                }
                "pt" -> "pt-BR"
                "in" -> "id"
                else -> locale.language
            }
            candidate.takeIf { it in APP_LANGUAGES }
        } ?: "en"

        /**
         * Thousands separator per app language. fr uses U+202F (narrow no-break space) and ru uses
         * U+00A0 (no-break space).
         */
        private val REDLINE_GROUPING = mapOf(
            "ko" to ',',
            "en" to ',',
            "ja" to ',',
            "zh-Hans" to ',',
            "zh-Hant" to ',',
            "de" to '.',
            "fr" to '\u202f',
            "es" to '.',
            "pt-BR" to '.',
            "it" to '.',
            "ru" to '\u00a0',
            "tr" to '.',
            "id" to '.',
            "vi" to '.',
            "th" to ',',
            "ar" to ',',
            "hi" to ',',
        )

        /**
         * Grouping is done by hand from the table, not through Locale formatting. 7250.4 with "de"
         * rounds to 7250 and gives "7.250". -1234.6 rounds to -1235 and gives "-1,235". An unknown
         * language falls back to a comma.
         */
        fun redlineText(rpm: Double, language: String): String {
            val rounded = rpm.roundToInt()
            val digits = abs(rounded).toString()
            val separator = REDLINE_GROUPING[language] ?: ','
            return buildString {
                for ((index, digit) in digits.withIndex()) {
                    // A separator goes before each position whose remaining digit count is a
                    // multiple of three, so "1234567" gets separators before indices 1 and 4,
                    // giving "1,234,567".
                    if (index > 0 && (digits.length - index) % 3 == 0) {
                        append(separator)
                    }
                    append(digit)
                }
            }.let { if (rounded < 0) "-$it" else it }
        }

        fun transmissionNameRes(key: String): Int = when (key) {
            "at8" -> R.string.transmission_at8
            "mt5" -> R.string.transmission_mt5
            "mt6" -> R.string.transmission_mt6
            "dct7" -> R.string.transmission_dct7
            else -> error("Unknown C catalog transmission key: $key")
        }

        /**
         * Only ids 0 to 2 are accepted; anything else throws.
         */
        fun exhaustNameRes(id: Int): Int = when (id) {
            0 -> R.string.exhaust_stock
            1 -> R.string.exhaust_short
            2 -> R.string.exhaust_long
            else -> error("Unknown C exhaust: $id")
        }

        /**
         * Uses the same 0 to 2 range as tuneSummaryRes, and other ids throw.
         */
        fun tuneNameRes(id: Int): Int = when (id) {
            0 -> R.string.tune_stock
            1 -> R.string.tune_street
            2 -> R.string.tune_track
            else -> error("Unknown C tune: $id")
        }

        /**
         * The check is case-sensitive, so a lowercase "r" or an empty layout is not rotary.
         */
        fun isRotaryLayout(layout: String): Boolean =
            layout.startsWith("R")

        /**
         * Tune ids match tuneNameRes, and rotary layouts get their own summary text.
         */
        fun tuneSummaryRes(tune: Int, engineLayout: String): Int {
            val rotary = isRotaryLayout(engineLayout)
            return when (tune) {
                0 -> if (rotary) R.string.tune_stock_summary_rotary else R.string.tune_stock_summary
                1 -> if (rotary) R.string.tune_street_summary_rotary else R.string.tune_street_summary
                2 -> if (rotary) R.string.tune_track_summary_rotary else R.string.tune_track_summary
                else -> error("Unknown C tune: $tune")
            }
        }

        /**
         * Codes 0 to 3 are P, R, N and D, and 4 to 11 become 1 to 8 (gear 4 gives "1", 11 gives
         * "8"). Any other code, such as 12 or -1, shows an em dash.
         */
        fun gearSymbol(gear: Int): String =
            when (gear) {
                0 -> "P"
                1 -> "R"
                2 -> "N"
                3 -> "D"
                in 4..11 -> (gear - 3).toString()
                else -> "—"
            }

        fun clutchNoticeGear(gear: Int): String = gearSymbol(gear)

        /**
         * All numbered gears share one resource, and out-of-range codes fall back to gear_head.
         */
        fun gearNameRes(gear: Int): Int =
            when (gear) {
                0 -> R.string.gear_name_p
                1 -> R.string.gear_name_r
                2 -> R.string.gear_name_n
                3 -> R.string.gear_name_d
                in 4..11 -> R.string.gear_name_numbered
                else -> R.string.gear_head
            }

        /**
         * Gear 3 with driveNumber 4 gives "D4", while driveNumber 0 gives plain "D". driveNumber
         * is ignored for every other gear.
         */
        fun gearReadout(gear: Int, driveNumber: Int): String =
            if (gear == 3 && driveNumber > 0) "D$driveNumber" else gearSymbol(gear)

        /**
         * This returns the same text as gearReadout, so from() fills both fields identically.
         */
        fun drivetrainLabel(gear: Int, driveNumber: Int): String =
            gearReadout(gear, driveNumber)

        /**
         * launchCue only matters for PHASE_LAUNCH. Codes 0 to 10 are accepted, and anything else
         * throws.
         */
        fun phaseLabelRes(phase: Int, launchCue: Int = 0): Int =
            when (phase) {
                0 -> R.string.phase_off
                1 -> R.string.phase_cranking
                2 -> R.string.phase_stopping
                3 -> R.string.phase_limiter
                4 -> R.string.phase_overrun_pop
                5 -> R.string.phase_overrun
                6 -> R.string.phase_pop
                7 -> R.string.phase_live
                PHASE_LAUNCH -> if (launchCue == LAUNCH_CUE_STAGED) {
                    R.string.phase_launch_staged
                } else {
                    R.string.phase_launch
                }
                PHASE_STALLED -> R.string.phase_stalled
                PHASE_STALLING -> R.string.phase_stalling
                else -> error("Unknown C phase: $phase")
            }

        /**
         * Detail 0 gives null, so no detail line is shown. Codes 10 to 12 map to the sub_ strings.
         */
        fun detailRes(detail: Int): Int? =
            when (detail) {
                0 -> null
                1 -> R.string.detail_shifting
                2 -> R.string.detail_engaging
                3 -> R.string.detail_clutch_open
                4 -> R.string.detail_gear_engaged
                5 -> R.string.detail_auto_shift
                6 -> R.string.detail_park
                7 -> R.string.detail_manual_step
                DETAIL_RELEASE_BRAKE -> R.string.detail_release_brake
                DETAIL_RELEASE_CLUTCH -> R.string.detail_release_clutch
                DETAIL_WAITING_SELECT_FIRST -> R.string.sub_waiting_high
                DETAIL_RESTART_DIRECT -> R.string.sub_restart_direct
                DETAIL_WAITING_RELEASE_BRAKE -> R.string.sub_waiting_low
                else -> error("Unknown C detail: $detail")
            }

        /**
         * This covers exactly the phase codes phaseLabelRes accepts, so a code valid for one is
         * valid for the other.
         */
        fun phaseTone(phase: Int): PhaseTone =
            when (phase) {
                0, 2, PHASE_STALLED -> PhaseTone.IDLE
                1, 5, PHASE_LAUNCH, PHASE_STALLING -> PhaseTone.WARN
                PHASE_LIMITER, 4, 6 -> PhaseTone.HOT
                7 -> PhaseTone.LIVE
                else -> error("Unknown C phase: $phase")
            }

        /**
         * NaN, infinite values and anything below 28, negatives included, show "0". Otherwise the
         * value is rounded and grouped with the Korean locale's integer format whatever the app
         * language, so 7250.6 gives "7,251".
         */
        fun digitalRpm(value: Double): String {
            val finite = value.isFinite()
            if (!finite || value < 28.0) return "0"

            return NumberFormat.getIntegerInstance(Locale.KOREA).format(value.roundToInt())
        }

        /**
         * Travel is clamped to 0..1 and mapped linearly from alpha 0.6 down to 0. Travel 0.5 gives
         * 0.3, and travel 1.5 gives 0.
         */
        fun pedalHintAlpha(travel: Double): Float =
            ((1.0 - travel.coerceIn(0.0, 1.0)) * 0.6).toFloat()

        /**
         * Opacities come from DTLaunch; an unknown cue throws.
         */
        fun launchMarkAlpha(cue: Int): Float =
            when (cue) {
                LAUNCH_CUE_NONE -> 0f
                LAUNCH_CUE_READY -> DTLaunch.MARK_READY_OPACITY.toFloat()
                LAUNCH_CUE_STAGED -> DTLaunch.MARK_STAGED_OPACITY.toFloat()
                LAUNCH_CUE_LAUNCH -> 0f
                else -> error("Unknown C launch cue: $cue")
            }

        /**
         * Returns six floats: the tip x and y, then two base corners. The corners are offset by
         * ±MARK_HALF_BASE, perpendicular to the radius, around the point at MARK_BASE_RADIUS from
         * the pivot (100, 84). At 0° the tip is at (100, 84 − TIP) and the corners at (100 ± HALF,
         * 84 − BASE). At 90° the tip is at (100 + TIP, 84).
         */
        fun launchMarkPoints(degrees: Double): FloatArray {
            val angle = PI * degrees / 180.0
            val sin = sin(angle)
            val cos = cos(angle)
            val centerX = 100.0 + sin * DTLaunch.MARK_BASE_RADIUS
            val centerY = 84.0 - cos * DTLaunch.MARK_BASE_RADIUS

            // Rounds to two decimals with Math.round, so 12.3456 becomes 12.35.
            fun roundTo2(value: Double): Float =
                (Math.round(value * 100.0) / 100.0).toFloat()

            return floatArrayOf(
                roundTo2(100.0 + sin * DTLaunch.MARK_TIP_RADIUS),
                roundTo2(84.0 - cos * DTLaunch.MARK_TIP_RADIUS),
                roundTo2(centerX + cos * DTLaunch.MARK_HALF_BASE),
                roundTo2(centerY + sin * DTLaunch.MARK_HALF_BASE),
                roundTo2(centerX - cos * DTLaunch.MARK_HALF_BASE),
                roundTo2(centerY - sin * DTLaunch.MARK_HALF_BASE),
            )
        }

        /**
         * Manual gives no rows. Auto gives two rows, P R and N D. DCT gives R N D (codes 1 to 3)
         * and a row with the down and up paddles. A cell is selected when its gear equals
         * selected; paddles never are. An unknown kind throws.
         */
        fun gearRows(kind: Int, selected: Int): List<List<GearCellPresentation>> {
            fun gearCell(selected: Int, gear: Int): GearCellPresentation =
                GearCellPresentation(TouchTarget.Gear(gear), gearSymbol(gear), gearNameRes(gear), selected == gear)

            // The sign of the step picks the symbol and label, and a step of 0 counts as up.
            fun gearPaddle(step: Int): GearCellPresentation =
                GearCellPresentation(
                    target = TouchTarget.Paddle(step),
                    symbol = if (step < 0) "−" else "+",
                    labelRes = if (step < 0) R.string.gear_paddle_down else R.string.gear_paddle_up,
                    selected = false,
                    paddle = true,
                )

            return when (kind) {
                TX_MANUAL -> emptyList()
                TX_AUTO -> listOf(
                    listOf(gearCell(selected, 0), gearCell(selected, 1)),
                    listOf(gearCell(selected, 2), gearCell(selected, 3)),
                )
                TX_DCT -> listOf(
                    listOf(gearCell(selected, 1), gearCell(selected, 2), gearCell(selected, 3)),
                    listOf(gearPaddle(-1), gearPaddle(1)),
                )
                else -> error("Unknown C transmission kind: $kind")
            }
        }

        /**
         * Every lookup throws on an unknown code or key, so one bad snapshot value fails the whole
         * call rather than giving a partial record.
         */
        fun from(
            view: CockpitSnapshot,
            engineKey: String,
            transmissionKey: String,
        ): CockpitPresentation {
            // Cranking is checked first, so a snapshot that is both cranking and running shows
            // CRANKING.
            val ignitionMode = when {
                view.ignitionCranking -> IgnitionMode.CRANKING
                view.running -> IgnitionMode.RUNNING
                else -> IgnitionMode.OFF
            }
            // The manual caption is the key uppercased with the ROOT locale ("mt6" gives "MT6")
            // and is null for other kinds. launchMarkDeg is dropped whenever the mark's alpha is
            // zero.
            return CockpitPresentation(
                engineNameRes = engineNameRes(engineKey),
                exhaustNameRes = exhaustNameRes(view.exhaust),
                tuneNameRes = tuneNameRes(view.tune),
                transmissionNameRes = transmissionNameRes(transmissionKey),
                gearReadout = gearReadout(view.labelGear, view.labelDriveNumber),
                drivetrainLabel = drivetrainLabel(view.labelGear, view.labelDriveNumber),
                manualCaptionId = transmissionKey.uppercase(Locale.ROOT).takeIf { view.transmissionKind == TX_MANUAL },
                phaseLabelRes = phaseLabelRes(view.phase, view.launchCue),
                phaseTone = phaseTone(view.phase),
                detailRes = detailRes(view.detail),
                digitalRpm = digitalRpm(view.displayRpm),
                limiter = view.phase == PHASE_LIMITER,
                ignitionMode = ignitionMode,
                ignitionLabelRes = when (ignitionMode) {
                    // The label names the action the ignition button takes: start when off, stop
                    // when running.
                    IgnitionMode.OFF -> R.string.ignition_start
                    IgnitionMode.CRANKING -> R.string.ignition_cranking
                    IgnitionMode.RUNNING -> R.string.ignition_stop
                },
                gearRows = gearRows(view.transmissionKind, view.gear),
                launchMarkDeg = view.launchMarkDeg.takeIf { launchMarkAlpha(view.launchCue) > 0f },
                launchMarkAlpha = launchMarkAlpha(view.launchCue),
                launchLamps = view.launchCue == CockpitPresentation.LAUNCH_CUE_STAGED,
                speedText = SpeedDisplay.text(view.running, view.speedKph),
            )
        }
    }
}
