package io.elvero.enginesimulator.design

// Design tokens: opacity, corner radius, shadow and size groups, each as a nested object of constants.
object DT {

    // Opacity tokens.
    object Opacity {
        /**
         * With 0.0, the element is fully transparent. All opacity tokens in this object lie in the
         * range 0 to 1.
         */
        val ledFxOpacity = 0.0
        val benchSettingsDisabledOpacity = 0.55
        val studioExpandDisabledOpacity = 0.55
        val configSectionEngineTuningCustomDriveOptionsButtonDisabledOpacity = 0.45
        val gateCellDisabledOpacity = 0.5
        val pedalTrackDisabledPedalFaceOpacity = 0.5
        val hgateKnobDisabledOpacity = 0.55
        /**
         * The blocked and disabled values are both 0.75, so the two ignition states look the same
         * by opacity alone.
         */
        val ignitionBlockedOpacity = 0.75
        val ignitionDisabledOpacity = 0.75
        val knobDisabledOpacity = 0.75
        val knobShadowOpacity = 0.45
    }

    // Corner radii.
    object Radii {
        val benchSettingsRadius = 0.0
        val benchPedalTrackRadius = 10.0
        val configSectionSoundRadius = 14.0
        val engineTuningResetRadius = 12.0
        val customDriveOptionsButtonRadius = 12.0
        val engineOptionsButtonRadius = 14.0
        val soundToggleRadius = 14.0
        val dashMidRadius = 8.0
        val dashTempNeedleRadius = 1.0
        val dashTempTickRadius = 0.7
        val dashTempTrackRadius = 2.0
        val gateCellRadius = 8.0
        val hgateRadius = 10.0
        val stageFullTitleRadius = 10.0
        val hgateRailRadius = 4.0
        val knobRadius = 22.0
        val stageSeeRadius = 22.0
        val stageSlowRadius = 22.0
        val ledRadius = 1.5
        val ledFxRadius = 1.5
        val pedalBiteRadius = 2.0
        val pedalDepthRadius = 2.0
        val pedalFaceIRadius = 2.0
        val pedalFaceRadius = 6.0
        val studioReverseBadgeRadius = 6.0
        /**
         * The value 999 is far beyond any other radius here. Wherever a renderer clamps a radius
         * to half the shorter side, this yields fully rounded ends at any chip size.
         */
        val studioViewChipRadius = 999.0
    }

    // Box shadows. Arguments: x, y, blur, spread, color, inset.
    object Shadows {
        /**
         * The first argument, the value outside any variant, is null. The only shadow is the one
         * tied to DTMedia(620.0). With zero offset, zero blur and spread 1, it draws a 1-unit ring
         * around the box rather than a cast shadow.
         */
        val benchShadow = DTResponsive(
            null,
            listOf(
                DTVariant(
                    DTMedia(620.0),
                    listOf(
                        DTShadow(0.0, 0.0, 0.0, 1.0, DTColor(0xCFD3CA), false),
                    ),
                ),
            ),
        )
        val benchPedalTrackShadow = listOf(
            DTShadow(0.0, 1.0, 4.0, 0.0, DTColor(0x000000, 153), true),
        )
        val dashConsoleShadow = listOf(
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 15), true),
        )
        /**
         * The empty list means a lit LED adds no shadow of its own. Its glow comes only from the
         * zone and limiter "after" entries below.
         */
        val dashLedsLedLitShadow = emptyList<DTShadow>()
        /**
         * This uses the same color (0xFF5A3C) as ledZoneRedLitAfterShadow, so the limiter LED
         * matches the red zone glow. Change both together.
         */
        val dashLedsLimiterLedAfterShadow = listOf(
            DTShadow(0.0, 0.0, 5.0, 0.0, DTColor(0xFF5A3C), false),
        )
        val dashMidShadow = listOf(
            DTShadow(0.0, 1.0, 3.0, 0.0, DTColor(0x000000, 170), true),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 13), false),
        )
        /**
         * The pressed state keeps the same offsets as gateCellShadow. It widens the outer blur
         * from 2 to 5 and swaps the inset color for white.
         */
        val gateCellPressedShadow = listOf(
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), true),
            DTShadow(0.0, 2.0, 5.0, 0.0, DTColor(0x000000, 136), false),
        )
        val gateCellShadow = listOf(
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0x69716E, 96), true),
            DTShadow(0.0, 2.0, 2.0, 0.0, DTColor(0x000000, 85), false),
        )
        val hgateKnobDraggingHgateKnobFaceShadow = listOf(
            DTShadow(0.0, 6.0, 10.0, 0.0, DTColor(0x000000, 187), false),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), true),
        )
        /**
         * The three knob face states share the same outer drop shadow (0, 6, 10) and the same
         * inset highlight. They differ only in the middle spread ring: dragging has none, preview
         * has a spread-2 ring and seated has a spread-3 ring. Change the shared entries together
         * so the states stay aligned.
         */
        val hgateKnobPreviewHgateKnobFaceShadow = listOf(
            DTShadow(0.0, 6.0, 10.0, 0.0, DTColor(0x000000, 187), false),
            DTShadow(0.0, 0.0, 0.0, 2.0, DTColor(0xFFD4B8, 102), false),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), true),
        )
        val hgateKnobSeatedHgateKnobFaceShadow = listOf(
            DTShadow(0.0, 6.0, 10.0, 0.0, DTColor(0x000000, 187), false),
            DTShadow(0.0, 0.0, 0.0, 3.0, DTColor(0xFFD4B8), false),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), true),
        )
        /**
         * The last entry has a negative y (-2), so this inset shadow falls from the bottom edge.
         * The inset white entry at y 1 lights the top edge.
         */
        val hgateKnobFaceShadow = listOf(
            DTShadow(0.0, 3.0, 6.0, 0.0, DTColor(0x000000, 170), false),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), true),
            DTShadow(0.0, -2.0, 3.0, 0.0, DTColor(0x6D6452, 77), true),
        )
        val hgateRailShadow = listOf(
            DTShadow(0.0, 1.0, 3.0, 0.0, DTColor(0x000000, 204), true),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 18), false),
        )
        val hgateRailVBeforeShadow = listOf(
            DTShadow(0.0, 1.0, 2.0, 0.0, DTColor(0x000000, 221), true),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 16), false),
        )
        val ignitionFaceShadow = listOf(
            DTShadow(0.0, 2.0, 3.0, 0.0, DTColor(0x000000, 187), false),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 46), true),
        )
        /**
         * The four mode glows have the same geometry (zero offset, blur 2.5) and differ only in
         * color. Keep the geometry equal across all four so switching modes changes only the hue.
         */
        val knobDotOnModeComfortDropShadow = listOf(
            DTShadow(0.0, 0.0, 2.5, 0.0, DTColor(0xB8DCA5), false),
        )
        val knobDotOnModeCustomDropShadow = listOf(
            DTShadow(0.0, 0.0, 2.5, 0.0, DTColor(0x6F9DFF), false),
        )
        val knobDotOnModeSportDropShadow = listOf(
            DTShadow(0.0, 0.0, 2.5, 0.0, DTColor(0xFFB03A), false),
        )
        val knobDotOnModeSportPlusDropShadow = listOf(
            DTShadow(0.0, 0.0, 2.5, 0.0, DTColor(0xFF3D4A), false),
        )
        val ledShadow = listOf(
            DTShadow(0.0, 0.0, 0.0, 1.0, DTColor(0x3B4644), true),
        )
        val ledZoneGreenLitAfterShadow = listOf(
            DTShadow(0.0, 0.0, 5.0, 0.0, DTColor(0x7FD08A), false),
        )
        val ledZoneRedLitAfterShadow = listOf(
            DTShadow(0.0, 0.0, 5.0, 0.0, DTColor(0xFF5A3C), false),
        )
        val ledZoneYellowLitAfterShadow = listOf(
            DTShadow(0.0, 0.0, 5.0, 0.0, DTColor(0xF2B544), false),
        )
        val pedalFaceIShadow = listOf(
            DTShadow(0.0, 1.0, 2.0, 0.0, DTColor(0x000000, 136), true),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 144), false),
        )
        /**
         * The first entry has blur 0 and y 5 in a solid color, so it paints a hard 5-unit band
         * under the face. The blurred black entry at y 7 then softens below that band.
         */
        val pedalFaceShadow = listOf(
            DTShadow(0.0, 5.0, 0.0, 0.0, DTColor(0x424A48), false),
            DTShadow(0.0, 7.0, 5.0, 0.0, DTColor(0x000000, 153), false),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), true),
        )
        val pedalHintDropShadow = listOf(
            DTShadow(0.0, 1.0, 1.0, 0.0, DTColor(0x000000, 119), false),
        )
        val tachLimiterTachRedDropShadow = listOf(
            DTShadow(0.0, 0.0, 3.0, 0.0, DTColor(0xFF7A5C, 153), false),
        )
    }

    // Layout sizes.
    object Sizes {
        val benchAudioStatusMarginBottom = 0.0
        val benchAudioStatusMarginLeft = 0.0
        val benchAudioStatusMarginRight = 0.0
        val benchClusterMinHeight = 0.0
        val benchConfigPanelMinHeight = 0.0
        val benchConfigTabsPaddingLeft = 0.0
        val benchConfigTabsPaddingRight = 0.0
        val benchFocusOutlineWidth = 0.0
        val benchInspectingEngineStageInsetBottom = 0.0
        val benchInspectingEngineStageInsetTop = 0.0
        val benchInspectingEngineStageMinHeight = 0.0
        val benchMenuPaddingTop = 0.0
        val benchPedalTrackBorderWidth = 0.0
        val benchSettingsBorderWidth = 0.0
        val benchSettingsHintMinWidth = 0.0
        val benchSettingsValueMinWidth = 0.0
        val benchStudioOrbitHostFocusVisibleOutlineWidth = 0.0
        val benchStudioOrbitHostPointerFocusFocusOutlineWidth = 0.0
        val bodyPaddingTop = 0.0
        val configHelpMarginLeft = 0.0
        val configHelpMarginRight = 0.0
        val configHelpMarginTop = 0.0
        val configScrollMinHeight = 0.0
        val configSectionH3MarginLeft = 0.0
        val configSectionH3MarginRight = 0.0
        val configSectionH3MarginTop = 0.0
        val configSectionMarginLeft = 0.0
        val configSectionMarginRight = 0.0
        val configSectionMarginTop = 0.0
        val customDriveOptionsButtonMinWidth = 0.0
        val customDriveRowTitleMarginLeft = 0.0
        val customDriveRowTitleMarginRight = 0.0
        val customDriveRowTitleMarginTop = 0.0
        val dashConsoleMarginBottom = 0.0
        val dashLedsFxInsetBottom = 0.0
        val dashLedsFxInsetLeft = 0.0
        val dashLedsFxInsetRight = 0.0
        val dashLedsFxInsetTop = 0.0
        val dashMidMinWidth = 0.0
        val dashPaddingBottom = 0.0
        val engineOptionsButtonSpanNth2MinWidth = 0.0
        val engineStageMinHeight = 0.0
        val engineStageViewportInsetBottom = 0.0
        val engineStageViewportInsetLeft = 0.0
        val engineStageViewportInsetRight = 0.0
        val engineStageViewportInsetTop = 0.0
        val engineTuningNoteMarginBottom = 0.0
        val engineTuningNoteMarginLeft = 0.0
        val engineTuningNoteMarginRight = 0.0
        val hgateKnobBorderWidth = 0.0
        val hgateKnobLeft = 0.0
        val hgateKnobTop = 0.0
        val hgateRailVBeforeTop = 0.0
        val hgateKnobPaddingBottom = 0.0
        val hgateKnobPaddingLeft = 0.0
        val hgateKnobPaddingRight = 0.0
        val hgateKnobPaddingTop = 0.0
        val ignitionBorderWidth = 0.0
        val ignitionPaddingBottom = 0.0
        val ignitionPaddingLeft = 0.0
        val ignitionPaddingRight = 0.0
        val ignitionPaddingTop = 0.0
        val inlineEngineViewportDiv1InsetBottom = 0.0
        val inlineEngineViewportDiv1InsetLeft = 0.0
        val inlineEngineViewportDiv1InsetRight = 0.0
        val inlineEngineViewportDiv1InsetTop = 0.0
        val knobBorderWidth = 0.0
        val knobPaddingBottom = 0.0
        val knobPaddingLeft = 0.0
        val knobPaddingTop = 0.0
        val ledAfterInsetBottom = 0.0
        val ledAfterInsetLeft = 0.0
        val ledAfterInsetRight = 0.0
        val ledAfterInsetTop = 0.0
        val modeWipeInsetBottom = 0.0
        val modeWipeInsetLeft = 0.0
        val modeWipeInsetRight = 0.0
        val modeWipeInsetTop = 0.0
        val pedalColumnMinWidth = 0.0
        val pedalLabelMarginLeft = 0.0
        val pedalLabelMarginTop = 0.0
        val pedalValueLeft = 0.0
        val pedalValueMarginBottom = 0.0
        val pedalValueMarginLeft = 0.0
        val pedalValueMarginRight = 0.0
        val pedalValueRight = 0.0
        val stageFullTitleMarginBottom = 0.0
        val stageFullTitleMarginLeft = 0.0
        val stageFullTitleMarginRight = 0.0
        val stageFullTitleMarginTop = 0.0
        val stageSeeBorderWidth = 0.0
        val stageSeePaddingBottom = 0.0
        val stageSeePaddingTop = 0.0
        val gearCueMinWidth = 37.0
        val gearGateMinWidth = 41.0
        val gateCellMinWidth = 42.0
        /**
         * This value and pedalValueMarginTop are the only fractional sizes; the other nonzero
         * sizes are whole numbers.
         */
        val pedalLabelMarginRight = 0.975
        val pedalValueMarginTop = 0.94
    }
}
