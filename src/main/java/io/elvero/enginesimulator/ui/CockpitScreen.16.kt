package io.elvero.enginesimulator.ui

// Out of the build (see README): a cockpit of another product, made of names that exist nowhere;
// ManualGate, which stood at its end, is in CockpitScreen.17.kt.

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import io.elvero.enginesimulator.R
import io.elvero.enginesimulator.app.AndroidAppModel
import io.elvero.enginesimulator.cockpit.CockpitMetrics
import io.elvero.enginesimulator.cockpit.CockpitPresentation
import io.elvero.enginesimulator.cockpit.GateKnobSnapshot
import io.elvero.enginesimulator.cockpit.GateLayoutSnapshot
import io.elvero.enginesimulator.cockpit.LeverSize
import io.elvero.enginesimulator.design.toComposeColor
import io.elvero.enginesimulator.input.TouchRegionRegistry
import io.elvero.enginesimulator.input.TouchTarget
import io.elvero.enginesimulator.input.cockpitTouchRegion

/**
 * Renders the mobile cockpit from the pure cockpit snapshot.
 *
 * Compose must not restyle a product: the one layout, every dimension and every value comes from the
 * cockpit-chrome design contract through the shared metrics engine. The context strip
 * opens the started world, and the one-cell-per-side gutter makes the content the sole horizontal
 * inset -- every panel is sized to the cell but PLACED AT THE FRAME EDGE, so the side margins stay
 * flush and the content stays centred. Gate and dash fill the gap between first and last row by
 * construction. Nothing here reads the width class, so a wide display letterboxes the same frame.
 */
@Composable
fun CockpitScreen(model: AndroidAppModel, registry: TouchRegionRegistry, modifier: Modifier = Modifier) {
    val cockpit = model.cockpit
    // One density per frame: the engine is pure arithmetic, so it runs once here and every panel
    // below sizes from the resulting value instead of re-deriving its own dimension.
    val m = remember(model.contentWidth, model.contentHeight, model.cockpit.contextStrip) {
        CockpitChrome.Metrics.fit(
            width = model.contentWidth.toDouble(),
            height = model.contentHeight.toDouble(),
            context = model.cockpit.contextStrip.toDouble(),
        )
    }

    // Touch regions for the whole frame are collected here. While controls are disabled, the sink
    // receives that state.
    Box(
        modifier.fillMaxSize().testTag("cockpitFrame")
            .touchRegionSink(registry, model.gates.controlsDisabled),
    ) {
        // Children stack top to bottom: strip, then a flat gap, then the frame. Only the frame has
        // weight, so it takes all the height the strip and gap leave.
        Column(Modifier.fillMaxSize()) {
            // CONTEXT STRIP -- run / preset / autopilot / score. NOT the instrument's top row;
            // the instrument's own top row is FRAME.TOP.
            ContextStrip(
                preset = model.presetName,
                scenario = model.scenarioName,
                keys = model.contextKeys,
                setFinished = model.setFinished,
                autopilot = cockpit.autopilot.engaged,
                runMs = cockpit.display.runMs,
                stallCount = cockpit.display.stallCount,
                bestRunMs = cockpit.display.bestRunMs,
                samplesSec = cockpit.display.samplesSec,
                narrow = m.narrow, sizeMenuHeight = m.sizeMenuH, sizeMenuGap = m.sizeMenuGap,
                sizeMenuFont = m.sizeMenuFont, tips = m.tips, tipsFont = m.tipsFont, audition = m.audition,
                model = model, registry = registry, menu = model.menu,
                modifier = Modifier.fillMaxWidth().height(m.stripH.dp).testTag("contextStrip"),
            )

            // GAP ABOVE THE FRAME -- the flat chrome fill between the context
            // strip and the device frame. It carries nothing and is not a second strip.
            Box(Modifier.fillMaxWidth().height(m.menuGap.dp).background(CockpitSurfaces.menuBackground))

            // FRAME -- ceramic outer frame + steel bezel
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Clipping to the cluster shape happens before the cluster surface is applied, so
                // the surface is painted only inside that shape.
                Box(
                    Modifier.fillMaxSize().clip(CockpitSurfaces.ClusterShape).then(CockpitSurfaces.cluster),
                ) {
                    // The steel colour and the redline flag both come from the same test, a
                    // display redline above zero. A redline of exactly 0.0 counts as calm.
                    val bezel = m.bezelW.toDouble()
                    val steel = CockpitNeeshChrome.bezelSteel(strong = cockpit.display.redline > 0.0)
                    val redline = cockpit.display.redline > 0.0
                    // The border screen spec is built from the metrics. Each room then picks its
                    // own bezel variant from it, based on the redline flag.
                    val screen = rememberCockpitBorderScreenSpec(m)
                    val bezelBorder = rememberCockpitBorderSpec(screen.bezel(redline))

                    // one cell of inset per side = the contract side margin, so the
                    // content block sits centred. The inset is the only horizontal inset.
                    CockpitBorderGeometry(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = m.stepDp.dp)
                            .testTag("cockpitBorderGeometry"),
                        bezel = bezelBorder,
                        color = steel,
                        width = bezel,
                    ) {
                        Column(Modifier.fillMaxSize()) {
                            // The RPM ceiling is derived once per composition and handed to the
                            // full room's gauge.
                            val rpmCeil = cockpitRpmCeil(model)
                            // SCREEN-LEVEL gate, single source of the live-gameplay tone for every
                            // live gameplay surface (calm vs redline). Card-local gate brand colors
                            // (gearGateBrand / ClutchIconState) are separate steady-state designs.
                            val gameplayRoom = CockpitSurfaces.gameplayRoom(redline)
                            // Each room kind wraps its content in its own border geometry with
                            // weight(1f), so the room fills whatever height the bezel column
                            // leaves. Only one branch composes per frame.
                            when (m.roomKind) {
                        // FULL room: bezel + bracket-fitted instrument room, flush to the panel.
                        CockpitChrome.RoomKind.FULL -> CockpitBorderGeometry(
                            modifier = Modifier.weight(1f).fillMaxWidth().testTag("cockpitBorderRoom"),
                            bezel = rememberCockpitBorderSpec(screen.room(redline)),
                            color = steel,
                            width = screen.bezelOnePx,
                        ) {
                            // The start-band head is 0.65 of one step. For example, a step of 20
                            // dp gives a 13 dp head.
                            CockpitRoom(
                                m = m, roomCapH = (m.stepDp * 0.65),
                                rightEdgeBalance = m.rightEdgeNudge,
                                playableH = m.playableH.dp, gearFormH = m.gearFormH.dp,
                                // live labels, units and the pedestal badge derive from the serial the
                                // active preset offers (CockpitPresentation serial-derived identity) --
                                // swapping the physical bits swaps the RPM unit / gear-field label /
                                // paddle badge live.
                                serial = model.presetSerial,
                                labelled = cockpit.display.instrumentLabels, rpmRead = cockpit.display.rpm,
                                rpmCeil = rpmCeil,
                                rpmMs = cockpit.display.oscLoopMs, dashFlash = cockpit.display.driveChange,
                                clutchMode = cockpit.display.clutchMode, gearOrder = cockpit.display.gearOrder,
                                gearIndex = cockpit.display.gearIndex, gearPended = cockpit.display.gearPended,
                                gate = cockpit.gateLayout, gateKnob = cockpit.gateKnob,
                                gateSeated = cockpit.gateSeated, leverSize = model.leverSize,
                                phase = cockpit.display.phase, cranking = cockpit.display.cranking,
                                starterEngaged = cockpit.display.starterEngaged, setFinished = model.setFinished,
                                axisGridLines = GraphHistory.axisGridLines,
                                gateColumn = Modifier.testTag("manualGate"),
                                dashColumn = Modifier.testTag("gameplayDashboard"), accent = gameplayRoom,
                                cluster = CockpitRoomSurfaces.cluster(gameplayRoom.red),
                                brandInk = CockpitRoomSurfaces.brandInk(gameplayRoom.red),
                                gearCeramic = CockpitRoomSurfaces.gearCeramic(cranking = cockpit.display.cranking, redline = gameplayRoom.red),
                                dashOled = CockpitNeeshChrome.dashOled(gameplayRoom.red),
                                rpmNeedle = CockpitSurfaces.rpmNeedle(gameplayRoom, redline),
                                modifier = Modifier.fillMaxSize(),
                                model = model, registry = registry,
                                burstKeys = model.starter.burstKeys,
                            )
                        }

                        // STRIPPED orientation: gate diptych + dashboard-with-the-engine, no
                        // instrument room. CockpitBorderGeometry openings make the locked content
                        // `weight(1)` fill a DERIVED band, so everything stays rebuilt at contract scale.
                        CockpitChrome.RoomKind.STRIPPED -> CockpitBorderGeometry(
                            modifier = Modifier.weight(1f).fillMaxWidth().testTag("cockpitBorderGePair"),
                            bezel = rememberCockpitBorderSpec(screen.gePair(redline)),
                            color = steel,
                            width = screen.bezelOnePx,
                        ) {
                            // Opens the ENGINEERING PROBE room. The affordance is disabled together
                            // with the stripped cluster's sliders while controls are disabled.
                            val probeHit = ComposeTouchHit(
                                registry, TouchTarget.ProbeOpen, controlsDisabled = model.gates.controlsDisabled,
                            )
                            // One score value is read here and shared by the readouts and the
                            // score board, so both show the same state within a frame.
                            val score = model.score
                            // The dash, engine, gate and gear-field slots are lambdas, so the room
                            // decides where each one is placed. All of them read the same cockpit
                            // snapshot.
                            GEPairRoom(
                                m = m, gErrorPx = cockpit.display.gErrorPx, redline = redline,
                                // dash-with-the-engine: the readouts + stage chip, then the score board.
                                dash = {
                                    GEPairDashReadouts(
                                        cluster = m.cluster, verticalPad = m.clusterVPadDp,
                                        redline = redline, rpm = cockpit.display.rpm, load = cockpit.display.lugZone,
                                        elapsedMs = cockpit.display.runMs, stallCount = cockpit.display.stallCount,
                                        starting = cockpit.display.cranking, phase = cockpit.display.phase,
                                        feedOpen = cockpit.display.feedOpen,
                                        score = score, setFinished = model.setFinished,
                                    )
                                    ScoreBoardDash(
                                        score = score, setFinished = model.setFinished,
                                        cluster = m.cluster, accent = steel,
                                        modifier = Modifier.weight(1f).fillMaxWidth().testTag("scoreBoardDash"),
                                    )
                                },
                                engine = {
                                    EngineArea(
                                        m = m,
                                        vibeNorm = cockpit.display.vibeNorm,
                                        gForceScale = cockpit.display.gForceScale,
                                        exhaustN = cockpit.display.exhaustN,
                                        livid = cockpit.display.livid, flamed = cockpit.display.flamed,
                                        phase = cockpit.display.phase, redline = redline,
                                        starting = cockpit.display.cranking,
                                        starterEngaged = cockpit.display.starterEngaged,
                                        feedOpen = cockpit.display.feedOpen, feedRpm = cockpit.display.rpm,
                                        modifier = Modifier.fillMaxWidth().weight(1f).testTag("engineArea"),
                                    )
                                    ThrottleComplicationCard(
                                        throttle = model.throttleInput, name = model.throttleName,
                                        modifier = Modifier.fillMaxWidth().weight(1f).testTag("accelAsset"),
                                        probe = probeHit,
                                        vis = ThrottleAssetVisual(
                                            rpm = cockpit.display.rpm,
                                            rpmCeil = cockpit.display.rpmCeil,
                                            phase = cockpit.display.phase,
                                            outputEnabled = cockpit.display.outputOn,
                                            showNumeric = false,
                                            gpuRefNorm = m.throttleGPURefPedalNorm,
                                        ),
                                    )
                                },
                                gate = {
                                    ManualGate(model, registry, m, "gateCard")
                                },
                                gearField = {
                                    GECardNullMarker(
                                        gearIndex = cockpit.display.gearIndex, rpm = cockpit.display.rpm,
                                        tiltDeg = cockpit.cardTilt, collapsed = m.nullCollapsedBeltH,
                                        fieldH = m.nullDogBoneFieldH,
                                        modifier = Modifier.weight(1f).fillMaxWidth(),
                                    )
                                },
                                card = CockpitRoomSurfaces.card,
                                dashHeight = m.stackH.dp, revStripTall = m.revStripTallDp, dashGap = m.clusterGap,
                                onEngineProbe = {}, probeHit = probeHit, probeHalo = m.haloW,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }

                        // INSTRUMENT-CLUSTER orientation: band + OLEDDash, no dashboard row and no
                        // manual gate. The OLEDDash host derives its OWN viewport + pinwheel + flywheel
                        // from the ISO tokens.
                        CockpitChrome.RoomKind.CLUSTER -> CockpitBorderGeometry(
                            modifier = Modifier.weight(1f).fillMaxWidth().testTag("cockpitBorderCluster"),
                            bezel = rememberCockpitBorderSpec(screen.cluster(redline)),
                            color = steel,
                            width = screen.bezelOnePx,
                        ) {
                            // The dash colours follow CockpitPhysicsAdapter.redlineActive rather
                            // than this screen's redline flag. `elevated` uses the inverse of that
                            // flag.
                            OLEDDash(
                                interaction = model.interaction,
                                gates = model.gates,
                                presetClass = model.presetSerial,
                                scenarioPhase = model.scenarioPhase,
                                staminaCap = model.staminaCap,
                                staminaFloor = model.staminaFloor,
                                staminaPlay = model.staminaPlay,
                                redline = model.clusterRedline,
                                bench = model.bench,
                                throttleName = model.throttleName,
                                // contract: every numeric accent is the shared amber, every needle
                                // the warm red, and the class text the cool indigo. `ink` is the
                                // animated resting digit colour; the gate-brand colours are separate.
                                ink = CockpitNeeshChrome.dashValue(CockpitPhysicsAdapter.redlineActive).toComposeColor(),
                                accent = CockpitNeeshChrome.DASH_DECK_AMBER.toComposeColor(),
                                track = CockpitNeeshChrome.dash(CockpitPhysicsAdapter.redlineActive).toComposeColor(),
                                caution = CockpitNeeshChrome.DASH_PEDAL_WARM.toComposeColor(),
                                classTint = CockpitNeeshChrome.CARD_BLUE_BRIGHT.toComposeColor(),
                                needle = CockpitNeeshChrome.RPM_NEEDLE_RED.toComposeColor(),
                                bg = CockpitPresentation.oledBackground,
                                ceramic = CockpitNeeshChrome.dashPanel(CockpitPhysicsAdapter.redlineActive).toComposeColor(),
                                elevated = CockpitNeeshChrome.dashValue(!CockpitPhysicsAdapter.redlineActive).toComposeColor(),
                                editBg = CockpitNeeshChrome.GRAPH_FIELD.toComposeColor(),
                                editCorner = m.dashEditCorner.toFloat().dp,
                                editBorderW = m.bezelW.toFloat().dp,
                                // red-pulse tier from the contract glow imprint.
                                redPulseMid = CockpitPhysicsAdapter.redMid.toComposeColor(),
                                redPulseDeep = CockpitPhysicsAdapter.redDeep.toComposeColor(),
                                showDash = true,
                                // the STRIPPED masking rule
                                // suppresses the whole cluster-local readout + animation set AND
                                // displaces them to the dashboard row, so `clusterStrip` now owns
                                // only the centred RPM reconstruction.
                                showClusterStrip = false,
                                state = model,
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                            )
                        }

                        // IN-MODAL room: the instrument room through the MODAL wrapper. The gameplay
                        // room STAYS and the bezel is UNCHANGED (equal width; same PANEL main stroke);
                        // only the INNER CONTENT is masked. Owns the chromeless masked slot + the
                        // rim-normalised Black Mask overlay (FULL-sheet curve / right-orphan break /
                        // collapsed-chip hole); the modal CONTENT is supplied by the modal layers.
                        CockpitChrome.RoomKind.IN_MODAL -> {
                            // The five instrument slots (cluster / gate / readouts / throttle / field)
                            // build ONCE from model state and are handed to both content branches, so
                            // the gate + chip careers swap between modal-field (matchup-fixture
                            // geometry) and room-gate (instrument scale) without a second build.
                            val chips = rememberCollapsedChipSpecs()
                            CockpitBorderGeometry(
                                modifier = Modifier.weight(1f).fillMaxWidth().testTag("cockpitBorderInModal"),
                                bezel = rememberCockpitBorderSpec(screen.inModal(redline)),
                                color = steel,
                                width = screen.bezelOnePx,
                            ) {
                                // The chip count is passed to the geometry, so the modal layout is
                                // recomputed when the number of collapsed chips changes.
                                InModalRoom(
                                    m = m, layout = rememberInModalGeometry(m, chips.count),
                                    card = CockpitRoomSurfaces.card, accent = gameplayRoom,
                                    gateCardBg = CockpitRoomSurfaces.cluster(gameplayRoom.red),
                                    revStripTall = m.revStripTallDp, dashGap = m.clusterGap,
                                    body = { careerGate ->
                                        Column(Modifier.fillMaxWidth().weight(1f)) {
                                            // In the modal body the column height is split by
                                            // weight between this dash, the rev row and the
                                            // readout row. For example, weights of 3, 1 and 1 give
                                            // 60%, 20% and 20% of the height.
                                            OLEDDash(
                                                interaction = model.interaction,
                                                gates = model.gates,
                                                presetClass = model.presetSerial,
                                                scenarioPhase = model.scenarioPhase,
                                                staminaCap = model.staminaCap,
                                                staminaFloor = model.staminaFloor,
                                                staminaPlay = model.staminaPlay,
                                                redline = model.clusterRedline,
                                                bench = model.bench,
                                                throttleName = model.throttleName,
                                                ink = CockpitNeeshChrome.dashValue(CockpitPhysicsAdapter.redlineActive).toComposeColor(),
                                                accent = CockpitNeeshChrome.DASH_DECK_AMBER.toComposeColor(),
                                                track = CockpitNeeshChrome.dash(CockpitPhysicsAdapter.redlineActive).toComposeColor(),
                                                caution = CockpitNeeshChrome.DASH_PEDAL_WARM.toComposeColor(),
                                                classTint = CockpitNeeshChrome.CARD_BLUE_BRIGHT.toComposeColor(),
                                                needle = CockpitNeeshChrome.RPM_NEEDLE_RED.toComposeColor(),
                                                bg = CockpitPresentation.oledBackground,
                                                ceramic = CockpitNeeshChrome.dashPanel(CockpitPhysicsAdapter.redlineActive).toComposeColor(),
                                                elevated = CockpitNeeshChrome.dashValue(!CockpitPhysicsAdapter.redlineActive).toComposeColor(),
                                                editBg = CockpitNeeshChrome.GRAPH_FIELD.toComposeColor(),
                                                editCorner = m.dashEditCorner.toFloat().dp,
                                                editBorderW = m.bezelW.toFloat().dp,
                                                redPulseMid = CockpitPhysicsAdapter.redMid.toComposeColor(),
                                                redPulseDeep = CockpitPhysicsAdapter.redDeep.toComposeColor(),
                                                showDash = true, showClusterStrip = false,
                                                state = model,
                                                modifier = Modifier.fillMaxWidth().weight(m.inModalClusterWeight),
                                            )
                                            // The rev strip takes the full width of its row. Its
                                            // height is set by the row's weight in the modal
                                            // column.
                                            Row(Modifier.fillMaxWidth().weight(m.inModalRevW)) {
                                                RevStripCard(
                                                    rpm = cockpit.display.rpm,
                                                    ceiling = cockpit.display.rpmCeil,
                                                    audioRpm = model.audioRpm,
                                                    audioCeiling = model.audioCeiling,
                                                    residualAudio = model.residualAudio,
                                                    tonePitch = model.tonePitch.toFloat(),
                                                    toneLevel = model.toneLevel.toFloat(),
                                                    redline = gameplayRoom.lampRimOff,
                                                    card = CockpitRoomSurfaces.card, tall = m.revStripTallDp,
                                                    modifier = Modifier.weight(1f).testTag("cockpitInModalRev"),
                                                )
                                            }
                                            // The gear card and the stage chip share this row's
                                            // weighted height.
                                            Row(Modifier.fillMaxWidth().weight(m.inModalReadW)) {
                                                GearReadoutCard(
                                                    serial = model.presetSerial,
                                                    clutchMode = cockpit.display.clutchMode,
                                                    gear = cockpit.display.gear, pulse = cockpit.display.driveChange,
                                                    cranking = cockpit.display.cranking, lugged = cockpit.display.lugged,
                                                    lugFill = cockpit.display.lugFill, roZone = cockpit.display.lugZone,
                                                    ceramic = true, ce = m.readoutLabelH.dp, modifier = Modifier.weight(1f),
                                                )
                                                // Paired with the gear card's weight(1f), this
                                                // splits the readout row into equal halves.
                                                Box(Modifier.weight(1f)) {
                                                    EngineChipCard(
                                                        phase = cockpit.display.phase, redline = gameplayRoom.lampRimOff,
                                                        card = CockpitRoomSurfaces.card, tall = m.revStripTallDp, modifier = Modifier.fillMaxSize(),
                                                    )
                                                }
                                            }
                                        }
                                    },
                                    knob = {
                                        GearControlKnob(
                                            kind = model.cockpit.gateKnob,
                                            reducedMotion = LocalReducedMotion.current,
                                            modifier = Modifier.weight(m.inModalGateW),
                                        )
                                    },
                                    ppGate = careerGate,
                                    ppChips = ChipRow(chips, modifier = Modifier.weight(m.inModalFieldW)),
                                    pullTabLabel = "LAUNCH", entryState = ModalChromeEntryState.ENTERED,
                                    onPullTabActivate = { /* production — entry wiring is PROBE-gated */ },
                                    finalBelt = 0.dp,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        }
                            }
                        }
                    }
                }
            }
        }
        if (model.menu.active) {
            CircuitMenuCard(model, registry, Modifier.zIndex(10f))
        }
        // The backdrop is always composed, while the menu card appears only when the menu is
        // active. zIndex 9 keeps the backdrop under the card at 10 and above the cockpit column,
        // even though it is declared after the card.
        ModalDismissBackdrop(model.menu, registry, Modifier.zIndex(9f))
    }
}

/**
 * Interior room: the labelled instruments rebuilt to contract scale, NOT the playable design size.
 * Rev strip + readout, then the gate + dashboard row, with the optional start band at the bottom.
 */
@Composable
private fun CockpitRoom(
    m: CockpitChrome.Metrics, roomCapH: Double, rightEdgeBalance: Double,
    playableH: Dp, gearFormH: Dp, serial: CockpitChrome.SerialSelector?,
    labelled: Boolean, rpmRead: Double, rpmCeil: Double, rpmMs: Double,
    dashFlash: Double, clutchMode: Int, gearOrder: IntArray, gearIndex: Int, gearPended: Boolean,
    gate: GateLayoutSnapshot?, gateKnob: GateKnobSnapshot, gateSeated: Boolean,
    leverSize: LeverSize,
    phase: EnginePhase, cranking: Boolean, starterEngaged: Boolean, setFinished: Boolean,
    axisGridLines: Int, gateColumn: Modifier, dashColumn: Modifier,
    accent: EngineLampAccent, cluster: Brush, brandInk: Color,
    gearCeramic: Brush, dashOled: Brush, rpmNeedle: Brush,
    modifier: Modifier = Modifier,
    model: AndroidAppModel,
    registry: TouchRegionRegistry,
    burstKeys: Set<String> = emptySet(),
) {
    // The instrument room is ONE SHARED cluster surface. The body Column is the MEASURE-AND-FILL
    // column and paints the shared vertical wash; each card fills and paints only its flat
    // lift-role layer. The cards repeat the card fill AND the open brand stroke
    // (CockpitSurfaces.cardEdge).
    Column(modifier.fillMaxWidth().then(CockpitSurfaces.appPanel(cluster)), horizontalAlignment = Alignment.CenterHorizontally) {
        // Horizontal padding depends on whether labels are shown, so the labelled and unlabelled
        // rooms have different inner widths.
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = m.frameColumn(labelled).dp),
        ) {
            // rev strip keeps the elevated lift + open brand stroke.
            val cardMod = Modifier.fillMaxWidth()
                .then(CockpitSurfaces.appCard).then(CockpitSurfaces.cardEdge())
            WhiteGaugeCard(
                rpm = rpmRead, ceiling = rpmCeil, rpmMs = rpmMs, redline = accent.lampRimOff,
                tall = m.revStripTallDp,
                modifier = cardMod.testTag("liveRevStrip"),
            )
            // purposeful seam between the rev strip and the engine readout card
            Spacer(Modifier.height(m.clusterGap.dp))
            // An index outside gearOrder, including a negative one, falls back to gear 0 instead
            // of throwing.
            val actualGear = gearOrder.getOrNull(gearIndex) ?: 0
            val readoutMod = Modifier.fillMaxWidth()
                .padding(horizontal = m.readoutInsetDp.dp, vertical = m.vBreathDp.dp)
            // In the unlabelled case, the gear card's lugged flag is true only below 900 rpm in
            // gear 3 or higher. For example, 850 rpm in 3rd is lugged, but 850 rpm in 2nd is not.
            if (labelled) {
                // the STAGE readout: the PHASE-named machine stage in FULL CAPS —
                // STOPPED/CRANKING/IGNITING/RUNNING/STALLED.
                EngineChipCard(phase, accent.lampRimOff, card = CockpitRoomSurfaces.card, tall = m.revStripTallDp, modifier = readoutMod)
            } else {
                // ONLY the always-on GEAR readout, rendered in ceramic: the actual gear with the
                // lug-fill for all clutch models.
                GearReadoutCard(serial, clutchMode, actualGear, dashFlash, rpm = rpmRead, gearPended, cranking, lugged = rpmRead < 900.0 && actualGear >= 3, lugFill = model.cockpit.display.lugFill, roZone = phase == EnginePhase.REVLIM, plain = true, ceramic = true, ce = m.readoutLabelH.dp, modifier = readoutMod)
            }
            // gate + dashboard form FIXED-height rows in the measured column.
            GateBoardRow(
                gate, gateKnob, gateSeated, leverSize,
                phase, cranking, starterEngaged, setFinished, axisGridLines, gateColumn, dashColumn,
                accent, cluster, brandInk, gearCeramic, dashOled, rpmNeedle,
                burstKeys = burstKeys,
                Modifier.fillMaxWidth().height(gearFormH),
            )
        }
        // The start band sits below the weighted column and is drawn only when the chrome flag is
        // set. When it is absent, the column takes that height.
        if (CockpitNeeshChrome.ORANGE_START_BUTTON) {
            // orange START
            StartBand(head = roomCapH, rightBalance = rightEdgeBalance, vBreath = m.vBreathDp, model = model, registry = registry, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun ContextStrip(
    preset: String, scenario: String, keys: List<String>, setFinished: Boolean, autopilot: Boolean,
    runMs: Double, stallCount: Int,
    bestRunMs: Double, samplesSec: Int?, narrow: Boolean, sizeMenuHeight: Double, sizeMenuGap: Double,
    sizeMenuFont: Double, tips: Boolean, tipsFont: Double, audition: Boolean,
    model: AndroidAppModel, registry: TouchRegionRegistry, menu: AppMenuModel, modifier: Modifier = Modifier,
) {
    // STALL red rides the gameplay lamp.
    val desk = CockpitPresentation.rpmRpmAnchor
    // Any stall turns the strip ink and the inner fill red. With zero stalls both stay in the calm
    // colours.
    val ink = if (stallCount > 0) desk.red else CockpitNeeshChrome.CONTEXT_INK
    val meta = CockpitChrome.stripFont
    val runText = "RUN ${hudInt(runMs)} S"
    // The gameplay-room fill is inset by half the bezel width on each side, so it is one bezel
    // width smaller than the strip in each axis. For example, a 2 dp bezel gives a 1 dp inset per
    // side.
    Row(
        modifier.appPanel(CockpitSurfaces.appPanelBottom)
            .border(BorderStroke(CockpitSurfaces.BezelWidth, CockpitNeeshChrome.CONTEXT_BEZEL), RectangleShape).drawBehind { drawRect(CockpitSurfaces.gameplayRoom(stallCount > 0).screen, topLeft = Offset(CockpitSurfaces.BezelWidth / 2, CockpitSurfaces.BezelWidth / 2), size = Size(size.width - CockpitSurfaces.BezelWidth, size.height - CockpitSurfaces.BezelWidth)) }.padding(horizontal = 8.dp).height(sizeMenuHeight.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Table row, not free-floating chips:
        // WELL = label track (INSTRUMENT cyan wash, caps tracked); 4dp spacing.
        val well = ink.copy(0.50f)
        // Every chip gets 4 dp of trailing space. Some chips add an 8 dp lead on top of it.
        val base = Modifier.padding(end = 4.dp)
        // CONTROL cells (one family, brighter border).
        val icon = sizeMenuFont * 0.9
        // The menu icon is drawn at 0.9 of the menu font. For example, a 14 font gives 12.6.
        Chip("≡", well, CockpitNeeshChrome.CONTEXT_INK, icon, base, onClick = { menu.open("sizeMenu") })
        Chip("JUST SIMULATION", well, CockpitNeeshChrome.CONTEXT_INK, meta, base.padding(start = 8.dp))
        Spacer(Modifier)
        // white fine status ink, no chip fill, never cyan; the numeric families keep
        // their own meaning.
        val quiet = CockpitChrome.clusterFont
        // The stall count rides its own chip, `STALL ×N`.
        run {
            val laps = stallCount
            // The stall chip appears only after the first stall and shows the exact count.
            if (laps > 0) {
                Chip("STALL ×$laps", CockpitNeeshChrome.ORNATE_GOLD, ink, quiet, base, onClick = { menu.open("stallLog", anchor = "contextStrip") })
            }
        }
        // MM:SS clock — sits LAST.
        run {
            // Whole seconds are truncated, not rounded. For example, 125400 ms becomes 125 s and
            // shows "02:05". Minutes are not capped, so 6000 s shows "100:00".
            val totalS = (runMs / 1000).toInt()
            val clock = "%02d:%02d".format(totalS / 60, totalS % 60)
            // The clock chip is placed last in the row, after the optional stall chip.
            Chip(clock, well, CockpitNeeshChrome.CONTEXT_INK, quiet, base.padding(start = 8.dp), onClick = { menu.open("speedInfo", anchor = "contextStrip") })
        }
    }
}

// Blocks first written in CockpitScreen.10 (the cluster's draw layers), .12 (a third LocalConsoleToolsBounds),
// .18 (the pedal canvas) and .20 (the settings row semantics), moved here out of the build: they read names that
// exist nowhere (theme.dashBody…, PedalLook.tireAspect/radiusPx, model.openSettings); the built parts use .11's
// drawPanelBackground/drawModeWipe, .19's PedalTrack and .21's settingsSemantics instead.
            .drawWithCache {
                val body = theme.dashBody
                val body2 = theme.dashBodyEdge
                val backing = theme.dashBacking
                val bodyA = theme.dashBodyEdgeAlpha
                val bodyStroke = theme.outline
                val outerAlphaTop = theme.dashHaloOuterAlphaTop
                val outerAlphaBot = theme.dashHaloOuterAlphaBottom
                val innerAlpha = theme.dashHaloInnerAlpha
                val ledTrack = theme.ledTrack
                // Halo center takes the theme's color for the LED bar's center step.
                val ledCenter = theme.displayShiftLedColor((theme.displayShiftLedTotal / 2).toFloat())
                onDrawBehind {
                    // The backing fills the whole rect first, so the areas outside the rounded
                    // body's 18px corners show the backing color.
                    drawRect(backing)
                    drawRoundRect(
                        Brush.verticalGradient(listOf(body, body2)),
                        cornerRadius = CornerRadius(18f, 18f),
                    )
                    drawRoundRect(
                        bodyStroke,
                        cornerRadius = CornerRadius(18f, 18f),
                        style = Stroke(1f),
                    )
                    // The halo is a 14px strip along the top edge. Its gradient runs from 20% to
                    // 80% of the width. At a width of 1000px it is transparent up to x=200, peaks
                    // at x=500, and is transparent again from x=800. Gradient edges clamp, so the
                    // areas outside that span stay transparent.
                    val w = size.width
                    drawRect(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                ledTrack.copy(alpha = innerAlpha),
                                ledCenter.copy(alpha = outerAlphaBot),
                                ledTrack.copy(alpha = innerAlpha),
                                Color.Transparent,
                            ),
                            startX = w * 0.20f,
                            endX = w * 0.80f,
                        ),
                        topLeft = Offset(0f, 0f),
                        size = Size(w, 14f),
                    )
                }
            }
            // Clip to the cluster bounds while a mode cue is showing.
            .then(if (model.modeFx.cue != null) Modifier.clipToBounds() else Modifier)
            // Content layer (over content): bezel/hairline render above the gauges.
            .drawWithContent {
                // Children draw first, so the bezel and the top highlight paint over the gauges.
                drawContent()
                val topHi = theme.dashTopHighlight
                val bezel = theme.bezel
                // Only the top 12px of the rounded bezel stroke is kept. This leaves a curved lip
                // at the top edge without an outline around the whole cluster.
                clipRect(0f, 0f, size.width, 12f) {
                    drawRoundRect(
                        bezel,
                        cornerRadius = CornerRadius(18f, 18f),
                        style = Stroke(2f),
                    )
                }
                // A 1px highlight line runs across the full width at y=0.
                drawRect(topHi, topLeft = Offset(0f, 0f), size = Size(size.width, 1f))
            }
// Callback that receives the bounds of the console tools slot.
private val LocalConsoleToolsBounds = staticCompositionLocalOf<(Rect) -> Unit> {
    // Used whenever no provider supplies a bounds callback.
    defaultConsoleToolsBounds()
}
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Both sides are in dp, because trackHeight also sets the box height in dp. A 80
                // dp wide track counts as portrait only when it is taller than 100 dp.
                val isPortrait = trackHeight > maxWidth.value * 1.25f
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawPedalTrack(pedal, fraction, disabled, isPortrait)
                    // Under reduced motion the tire is not drawn at all, so only the track, drawn
                    // from the raw fraction, shows the pedal position.
                    if (!reducedMotion) {
                        // The tire's top edge sits at the track height minus 0.72 of a tire scaled
                        // from the track width, but never above 30% of the height. For example,
                        // with height 200 and width × tireAspect × 0.72 = 160, the result 40 is
                        // raised to 60.
                        val tire =
                            (size.height - size.width * PedalLook.tireAspect * 0.72f)
                                .coerceAtLeast(size.height * 0.3f)
                        // The tire follows the animated travel, while drawPedalTrack above uses
                        // the target fraction directly.
                        drawPedalTire(
                            pedal, travel.toDouble(), disabled,
                            Rect(Offset(0f, tire), size),
                            cornerRadius = CornerRadius(PedalLook.radiusPx, PedalLook.radiusPx),
                        )
                    }
                .clearAndSetSemantics {
                    // clearAndSetSemantics replaces the children's semantics, so the icons and
                    // texts form one node and are not announced one by one.
                    contentDescription = a11yLabel
                    stateDescription = valueSummary
                    if (settingsDisabled) disabled()
                    // Returning false while inactive reports the action as not handled and skips
                    // openSettings; being disabled alone does not block it here.
                    onClick(label = a11yActionLabel) {
                        if (settingsInactive) {
                            false
                        } else {
                            model.openSettings()
                            true
                        }
                    }
