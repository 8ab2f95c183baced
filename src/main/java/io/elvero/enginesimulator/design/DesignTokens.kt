package io.elvero.enginesimulator.design

/**
 * Design token values for the engine simulator UI.
 */
object DT {
    object Effects {
        /**
         * A brightness of 0.85 darkens the pressed control by 15 percent.
         */
        val pressablePressedOrActiveNotDisabledNotAriaDisabledBrightness: DTFilter = DTFilter.Brightness(0.85)
    }

    object Geometry {
        /**
         * The shadow is 1 lower than the body and 0.4 larger in radius. The bezel sits 0.8 inside
         * the body's radius of 16.
         */
        val svgKnobBezel = mapOf("cx" to "22", "cy" to "22", "r" to "15.2")
        val svgKnobBody = mapOf("cx" to "22", "cy" to "22", "r" to "16")
        val svgKnobDot = mapOf("r" to "1.8")
        val svgKnobShadow = mapOf("cx" to "22", "cy" to "23", "r" to "16.4")
        val svgKnobSvg = mapOf("height" to "44", "viewBox" to "0 0 44 44", "width" to "44")
        val svgKnobViewBox = mapOf("viewBox" to "0 0 44 44")
        val svgPedalFaceViewBox = mapOf("viewBox" to "0 0 24 24")
        val svgPedalHint = mapOf("viewBox" to "0 0 24 24")
        val svgSpeedoDigital = mapOf("x" to "100", "y" to "126.5")
        val svgSpeedoDigitalBox = mapOf("height" to "26", "rx" to "5", "width" to "76", "x" to "62", "y" to "114")
        val svgSpeedoDigitalUnit = mapOf("x" to "100", "y" to "150")
        /**
         * Radius 80 around (100, 84) spans y 4 to 164, so the face reaches the bottom of the
         * 200×164 view box.
         */
        val svgSpeedoFace = mapOf("cx" to "100", "cy" to "84", "r" to "80")
        val svgSpeedoHub = mapOf("cx" to "100", "cy" to "84", "r" to "7")
        val svgSpeedoHubDot = mapOf("cx" to "100", "cy" to "84", "r" to "2.6")
        val svgSpeedoInner = mapOf("cx" to "100", "cy" to "84", "r" to "72")
        val svgSpeedoViewBox = mapOf("viewBox" to "0 0 200 164")
        val svgTachDigital = mapOf("x" to "100", "y" to "128")
        /**
         * 116 + 24 = 140, the same bottom edge as the speedometer box (114 + 26).
         */
        val svgTachDigitalBox = mapOf("height" to "24", "rx" to "5", "width" to "76", "x" to "62", "y" to "116")
        val svgTachDigitalUnit = mapOf("x" to "100", "y" to "150")
        val svgTachFace = mapOf("cx" to "100", "cy" to "84", "r" to "80")
        val svgTachHub = mapOf("cx" to "100", "cy" to "84", "r" to "7")
        val svgTachHubDot = mapOf("cx" to "100", "cy" to "84", "r" to "2.6")
        val svgTachInner = mapOf("cx" to "100", "cy" to "84", "r" to "72")
        /**
         * The tip sits 64 above the hub centre at y 84, inside the inner radius of 72. The base
         * corners at y 88 are about 4.9 from that centre, under the hub's radius of 7.
         */
        val svgTachNeedle = mapOf("points" to "97.2,88 100,20 102.8,88")
        val svgTachNeedleTail = mapOf("points" to "96.5,84 100,100 103.5,84")
        val svgTachViewBox = mapOf("viewBox" to "0 0 200 164")
        /**
         * This is drawn at 12 from a 14 view box, so everything scales by 12/14, about 0.86.
         */
        val svgTelltale = mapOf("height" to "12", "viewBox" to "0 0 14 14", "width" to "12")
        val svgTelltaleFill = mapOf("height" to "3", "rx" to "1", "width" to "6.6", "x" to "5.6", "y" to "7.6")
        val svgTelltaleText = mapOf("x" to "7", "y" to "7.3")
        val svgTelltaleViewBox = mapOf("viewBox" to "0 0 14 14")
    }

    object Gradients {
        /**
         * This has the same stops as gateCellBackground but is a separate value, so editing one
         * leaves the other unchanged.
         */
        val benchCellBg: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0x3D4647), 0.0), DTStop(DTColor(0x293031), 1.0)))
        val benchCockpit: DTGradient = DTGradient.Linear(155.0, listOf(DTStop(DTColor(0x29332E), 0.0), DTStop(DTColor(0x1A211E), 1.0)))
        val benchSelBg: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0xE6D7BF), 0.0), DTStop(DTColor(0xB1A996), 1.0)))
        val benchControlsBackground: DTGradient = DTGradient.Linear(155.0, listOf(DTStop(DTColor(0x29332E), 0.0), DTStop(DTColor(0x1A211E), 1.0)))
        val dashBackground: DTGradient = DTGradient.Linear(155.0, listOf(DTStop(DTColor(0x29332E), 0.0), DTStop(DTColor(0x1A211E), 1.0)))
        val gateCellBackground: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0x3D4647), 0.0), DTStop(DTColor(0x293031), 1.0)))
        val gateCellPressedBackground: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0xE6D7BF), 0.0), DTStop(DTColor(0xB1A996), 1.0)))
        val hgateKnobFaceBackground: DTGradient = DTGradient.Radial(0.36, 0.3, listOf(DTStop(DTColor(0xEFE4D1), 0.0), DTStop(DTColor(0xC9BDA5), 0.55), DTStop(DTColor(0x9B917C), 1.0)))
        /**
         * The two stops at 0.5 meet with no blend, so the light half and the dark half are split
         * by a hard edge.
         */
        val htmlHasBenchBackground: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0xF1F0EB), 0.0), DTStop(DTColor(0xF1F0EB), 0.5), DTStop(DTColor(0x17171C), 0.5), DTStop(DTColor(0x17171C), 1.0)))
        /**
         * The band is transparent at 0.30 and 0.70 and white at alpha 66 at 0.50. It fades in and
         * out around the middle and stays clear outside 0.30 to 0.70.
         */
        val modeWipeBackground: DTGradient = DTGradient.Linear(100.0, listOf(DTStop(DTColor(0x0, 0), 0.30), DTStop(DTColor(0xFFFFFF, 66), 0.50), DTStop(DTColor(0x0, 0), 0.70)))
        val pedalFaceBackground: DTGradient = DTGradient.Linear(100.0, listOf(DTStop(DTColor(0x9DA6A4), 0.0), DTStop(DTColor(0xCBD0C9), 0.45), DTStop(DTColor(0x9BA5A1), 1.0)))
    }

    object Icons {
        val iconBenchSettingsHintChevronRight = DTIcon("ChevronRight", 16.0, 2.0)
        val iconBenchSettingsLabelSlidersHorizontal = DTIcon("SlidersHorizontal", 18.0, 2.0)
        val iconClutchModeOptionsCheck = DTIcon("Check", 16.0, 2.0)
        val iconConfigAdPlay = DTIcon("Play", 10.0, 2.0)
        val iconEngineSimulatorCheck = DTIcon("Check", 18.0, 2.0)
        val iconExhaustOptionsCheck = DTIcon("Check", 16.0, 2.0)
        val iconIgnitionFacePower = DTIcon("Power", 16.0, 2.3)
        val iconStageCloseX = DTIcon("X", 18.0, 2.0)
        val iconStageSeeScanEye = DTIcon("ScanEye", 18.0, 2.0)
        val iconStageSlowSnail = DTIcon("Snail", 18.0, 2.0)
        val iconStudioExpandMaximize2 = DTIcon("Maximize2", 18.0, 2.0)
        val iconTransmissionOptionsCheck = DTIcon("Check", 16.0, 2.0)
    }

    object Motion {
        /**
         * Only the reduced-motion variant has a value, and base is null. There the duration is
         * 0.00001 s, which is tiny but not zero.
         */
        val allAnimationDuration: DTResponsive<Double> = DTResponsive(base = null, variants = listOf(DTVariant(media = DTMedia(prefersReducedMotion = true), value = 0.00001)))
        val benchAllAnimation: DTResponsive<List<DTAnimation>> = DTResponsive(base = null, variants = listOf(DTVariant(media = DTMedia(prefersReducedMotion = true), value = emptyList<DTAnimation>())))
        val benchAllTransition: DTResponsive<List<DTTransition>> = DTResponsive(base = null, variants = listOf(DTVariant(media = DTMedia(prefersReducedMotion = true), value = emptyList<DTTransition>())))
        val knobHintKnobTurnAnimation = listOf(DTAnimation("knob-hint", 0.6, 0.0, DTEasing(0.0, 0.0, 0.58, 1.0), false))
        /**
         * Easing (0, 0, 0.58, 1) is the CSS ease-out curve. Reduced motion swaps in an empty list.
         */
        val pressableTransition: DTResponsive<List<DTTransition>> = DTResponsive(base = listOf(DTTransition("filter", 0.07, 0.0, DTEasing(0.0, 0.0, 0.58, 1.0)), DTTransition("scale", 0.07, 0.0, DTEasing(0.0, 0.0, 0.58, 1.0))), variants = listOf(DTVariant(media = DTMedia(prefersReducedMotion = true), value = emptyList<DTTransition>())))
        val bodyTransition = listOf(DTTransition("background", 0.3, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)), DTTransition("color", 0.3, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)))
        val gateCellTransition = listOf(DTTransition("color", 0.12, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)), DTTransition("background", 0.12, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)), DTTransition("border-color", 0.12, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)))
        /**
         * There are no transitions while dragging, compared with 0.09 s in hgateKnobTransition.
         */
        val hgateKnobDraggingTransition = emptyList<DTTransition>()
        val hgateKnobTransition = listOf(DTTransition("transform", 0.09, 0.0, DTEasing(0.0, 0.0, 0.58, 1.0)))
        val hgateKnobFaceTransition = listOf(DTTransition("transform", 0.09, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)), DTTransition("box-shadow", 0.09, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)))
        val inlineBenchClusterG10Transition = emptyList<DTTransition>()
        val pedalFaceTransition = listOf(DTTransition("transform", 0.05, 0.0, DTEasing(0.0, 0.0, 1.0, 1.0)))
        val tachNeedleTransition = listOf(DTTransition("transform", 0.08, 0.0, DTEasing(0.0, 0.0, 1.0, 1.0)))
    }
}
