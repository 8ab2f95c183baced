package io.elvero.enginesimulator.design

object DT {

    object Sizes {
        /**
         * The base value is null. This token only has a number (0.0) through the minWidth 620
         * variant. Code that reads it has to cope with the null base below that width.
         */
        @JvmField
        val benchMarginBottom = DTResponsive(
            null,
            listOf(DTVariant(DTMedia(minWidth = 620.0), 0.0))
        )
        /**
         * This has the same shape as benchMarginBottom: a null base, and 0.0 from a width of 620
         * upward.
         */
        @JvmField
        val benchMarginTop = DTResponsive(
            null,
            listOf(DTVariant(DTMedia(minWidth = 620.0), 0.0))
        )
        /**
         * The base is null here too. The 480 value applies only from minWidth 620, the same
         * breakpoint as the two margins above, so all three switch together.
         */
        @JvmField
        val benchMaxWidth = DTResponsive(
            null,
            listOf(DTVariant(DTMedia(minWidth = 620.0), 480.0))
        )
        /**
         * This height is also the base of benchPedalH, and the value of gearGridHeight and
         * hgateHeight. They are separate tokens, so changing one does not move the others.
         */
        @JvmField
        val benchPedalTrackHeight = 126.0
        @JvmField
        val benchPedalTrackMinWidth = 34.0
        /**
         * A screen can be both at most 780 high and at most 339 wide, so both variants can match
         * together. Keep their order unless you have checked how DTResponsive chooses between
         * them, since they give different values (12 and 10).
         */
        @JvmField
        val benchColGap = DTResponsive(
            16.0,
            listOf(
                DTVariant(DTMedia(maxHeight = 780.0), 12.0),
                DTVariant(DTMedia(maxWidth = 339.0), 10.0)
            )
        )
        /**
         * The maxWidth 339 breakpoint is the same one benchColGap uses. If you change one without
         * the other, the gutter and the column gap will switch at different widths.
         */
        @JvmField
        val benchGutter = DTResponsive(
            18.0,
            listOf(DTVariant(DTMedia(maxWidth = 339.0), 12.0))
        )
        @JvmField
        val benchInspectChipGap = 4.0
        @JvmField
        val benchInspectTitleBottom = 66.0
        @JvmField
        val benchInspectTitleHeight = 30.0
        @JvmField
        val benchInspectToolbarBottom = 10.0
        /**
         * Any height that meets maxHeight 700 also meets maxHeight 780, so on short screens both
         * variants match at once. The 96 entry is listed after the 114 entry. Keep that order
         * unless you have checked how DTResponsive chooses between matching variants.
         */
        @JvmField
        val benchPedalH = DTResponsive(
            126.0,
            listOf(
                DTVariant(DTMedia(maxHeight = 780.0), 114.0),
                DTVariant(DTMedia(maxHeight = 700.0), 96.0)
            )
        )
        val benchTachW = 0.43
        @JvmField
        val benchAudioStatusMarginTop = 6.0
        @JvmField
        val benchConfigSheetBenchConfigNav = 56.0
        @JvmField
        val benchConfigTabsLabelMinHeight = 44.0
        @JvmField
        val benchConfigTabsPaddingBottom = 6.0
        @JvmField
        val benchConfigTabsPaddingTop = 4.0
        @JvmField
        val benchControlsBorderTopWidth = 1.0
        @JvmField
        val benchControlsGap = 16.0
        @JvmField
        val benchControlsPaddingBottom = 8.0
        @JvmField
        val benchControlsPaddingLeft = 18.0
        @JvmField
        val benchControlsPaddingRight = 18.0
        @JvmField
        val benchControlsPaddingTop = 8.0
        @JvmField
        val benchMenuPaddingLeft = 18.0
        @JvmField
        val benchMenuPaddingRight = 18.0
        @JvmField
        val benchSettingsBorderTopWidth = 1.0
        @JvmField
        val benchSettingsGap = 12.0
        @JvmField
        val benchSettingsLabelGap = 8.0
        @JvmField
        val benchSettingsMinHeight = 44.0
        @JvmField
        val benchSettingsPaddingBottom = 8.0
        @JvmField
        val benchSettingsPaddingLeft = 2.0
        @JvmField
        val benchSettingsPaddingRight = 2.0
        @JvmField
        val benchSettingsPaddingTop = 8.0
        @JvmField
        val configAdGap = 4.0
        @JvmField
        val configHelpMarginBottom = 10.0
        @JvmField
        val configScrollPaddingBottom = 8.0
        @JvmField
        val configScrollPaddingLeft = 24.0
        @JvmField
        val configScrollPaddingRight = 24.0
        @JvmField
        val configScrollPaddingTop = 8.0
        @JvmField
        val configSectionH3MarginBottom = 8.0
        @JvmField
        val configSectionMarginBottom = 14.0
        @JvmField
        val configSectionSoundBorderWidth = 1.5
        @JvmField
        val customDriveOptionsButtonBorderWidth = 1.5
        @JvmField
        val customDriveOptionsButtonMinHeight = 44.0
        @JvmField
        val customDriveOptionsButtonPaddingBottom = 4.0
        @JvmField
        val customDriveOptionsButtonPaddingLeft = 2.0
        @JvmField
        val customDriveOptionsButtonPaddingRight = 2.0
        @JvmField
        val customDriveOptionsButtonPaddingTop = 4.0
        @JvmField
        val customDriveOptionsGap = 6.0
        @JvmField
        val customDriveRowMarginTop = 10.0
        @JvmField
        val customDriveRowTitleMarginBottom = 5.0
        /**
         * This is the only negative margin in this object. Flipping the sign turns a 4 overlap
         * into a 4 gap.
         */
        @JvmField
        val customDriveStatusMarginTop = -4.0
        @JvmField
        val dashConsoleGap = 12.0
        @JvmField
        val dashConsoleMarginTop = 6.0
        @JvmField
        val dashConsolePaddingBottom = 4.0
        @JvmField
        val dashConsolePaddingLeft = 18.0
        @JvmField
        val dashConsolePaddingRight = 18.0
        @JvmField
        val dashConsolePaddingTop = 4.0
        @JvmField
        val dashLampsGap = 3.0
        /**
         * The gap drops from 4.4 to 4.0 at maxWidth 374. No other token in this object uses that
         * breakpoint.
         */
        @JvmField
        val dashLedsColumnGap = DTResponsive(
            4.4,
            listOf(DTVariant(DTMedia(maxWidth = 374.0), 4.0))
        )
        @JvmField
        val dashLedsHeight = 10.0
        @JvmField
        val dashLedsMarginBottom = 4.0
        @JvmField
        val dashMidBorderWidth = 1.0
        @JvmField
        val dashMidPaddingBottom = 1.0
        @JvmField
        val dashMidPaddingLeft = 2.0
        @JvmField
        val dashMidPaddingRight = 2.0
        @JvmField
        val dashMidPaddingTop = 1.0
        @JvmField
        val dashPaddingLeft = 18.0
        @JvmField
        val dashPaddingRight = 18.0
        @JvmField
        val dashPaddingTop = 10.0
        /**
         * This duplicates dashMidW, which is also 98. They are separate tokens, so a change to one
         * does not carry over to the other.
         */
        @JvmField
        val dashRowDashMidWidth = 98.0
        @JvmField
        val dashRowGap = 8.0
        @JvmField
        val dashTempGap = 2.0
        @JvmField
        val dashTempHeight = 12.0
        @JvmField
        val dashTempNeedleHeight = 10.0
        @JvmField
        val dashTempNeedleWidth = 2.0
        @JvmField
        val dashTempTickHeight = 7.0
        @JvmField
        val dashTempTickWidth = 1.4
        @JvmField
        val dashTempTrackHeight = 4.0
        @JvmField
        val dashTempTrackWidth = 70.0
        @JvmField
        val dashConsoleH = 36.0
        @JvmField
        val dashDialW = 120.0
        @JvmField
        val dashGear = 44.0
        @JvmField
        val dashMidW = 98.0
        @JvmField
        val engineOptionCodeMinWidth = 40.0
        @JvmField
        val engineOptionsButtonBorderWidth = 1.5
        @JvmField
        val engineOptionsButtonGap = 12.0
        @JvmField
        val engineOptionsButtonMinHeight = 60.0
        @JvmField
        val engineOptionsButtonPaddingBottom = 10.0
        @JvmField
        val engineOptionsButtonPaddingLeft = 14.0
        @JvmField
        val engineOptionsButtonPaddingRight = 14.0
        @JvmField
        val engineOptionsButtonPaddingTop = 10.0
        @JvmField
        val engineOptionsButtonSpanNth2Gap = 3.0
        @JvmField
        val engineOptionsGap = 8.0
        @JvmField
        val engineTuningNoteMarginTop = 5.0
        @JvmField
        val engineTuningResetBorderWidth = 1.5
        @JvmField
        val engineTuningResetMarginTop = 12.0
        @JvmField
        val engineTuningResetMinHeight = 44.0
        @JvmField
        val gateCellBorderWidth = 1.0
        @JvmField
        val gateCellMinHeight = 44.0
        @JvmField
        val gearGridGap = 6.0
        @JvmField
        val gearGridHeight = 126.0
        @JvmField
        val gearHeadGap = 8.0
        @JvmField
        val gearHeadMarginBottom = 6.0
        @JvmField
        val gearHeadMinHeight = 18.0
        @JvmField
        val gearPrefixMarginRight = 1.0
        @JvmField
        val hgateHeight = 126.0
        /**
         * All four insets are -6. If they are applied around the 44 by 44 knob, the area they mark
         * spans 44 + 6 + 6 = 56 on each axis.
         */
        @JvmField
        val hgateKnobBeforeInsetBottom = -6.0
        @JvmField
        val hgateKnobBeforeInsetLeft = -6.0
        @JvmField
        val hgateKnobBeforeInsetRight = -6.0
        @JvmField
        val hgateKnobBeforeInsetTop = -6.0
        @JvmField
        val hgateKnobHeight = 44.0
        @JvmField
        val hgateKnobWidth = 44.0
        @JvmField
        val hgateKnobFaceBorderWidth = 1.0
        /**
         * The 34 face inside the 44 knob leaves 10 on each axis, which is 5 per side when centred.
         */
        @JvmField
        val hgateKnobFaceHeight = 34.0
        @JvmField
        val hgateKnobFaceWidth = 34.0
        @JvmField
        val hgateRailHHeight = 8.0
        @JvmField
        val hgateRailVBeforeHeight = 14.0
        @JvmField
        val hgateRailVBeforeWidth = 14.0
        @JvmField
        val hgateRailVWidth = 8.0
        @JvmField
        val hgateSlotHeight = 24.0
        @JvmField
        val hgateSlotWidth = 24.0
        @JvmField
        val ignitionFaceBorderWidth = 2.0
        /**
         * The 36 face inside the 44 ignition leaves 8 on each axis, which is 4 per side when
         * centred.
         */
        @JvmField
        val ignitionFaceHeight = 36.0
        @JvmField
        val ignitionFaceWidth = 36.0
        @JvmField
        val ignitionHeight = 44.0
        @JvmField
        val ignitionWidth = 44.0
        @JvmField
        val ignitionWrapGap = 6.0
        @JvmField
        val inlineEngineViewportDiv2Gap = 8.0
        @JvmField
        val knobGap = 4.0
        @JvmField
        val knobMinHeight = 44.0
        @JvmField
        val knobMinWidth = 80.0
        @JvmField
        val knobPaddingRight = 6.0
        @JvmField
        val knobSvgHeight = 44.0
        @JvmField
        val knobSvgWidth = 44.0
        @JvmField
        val ledHeight = 6.0
        @JvmField
        val ledFxHeight = 6.0
        @JvmField
        val pedalBankGap = 8.0
        @JvmField
        val pedalBiteRight = 3.0
        @JvmField
        val pedalBiteWidth = 3.0
        @JvmField
        val pedalDepthBottom = 6.0
        @JvmField
        val pedalDepthRight = 3.0
        @JvmField
        val pedalDepthWidth = 3.0
        @JvmField
        val pedalFaceBorderWidth = 1.0
        @JvmField
        val pedalFaceIHeight = 5.0
        /**
         * The bottom inset of 30 is three times the top inset of 10, so the face sits higher than
         * it would if the insets were equal.
         */
        @JvmField
        val pedalFaceInsetBottom = 30.0
        @JvmField
        val pedalFaceInsetLeft = 7.0
        @JvmField
        val pedalFaceInsetRight = 10.0
        @JvmField
        val pedalFaceInsetTop = 10.0
        @JvmField
        val pedalFacePaddingBottom = 9.0
        @JvmField
        val pedalFacePaddingLeft = 4.0
        @JvmField
        val pedalFacePaddingRight = 4.0
        @JvmField
        val pedalFacePaddingTop = 9.0
        @JvmField
        val pedalHintHeight = 22.0
        @JvmField
        val pedalHintWidth = 22.0
        @JvmField
        val pedalLabelMarginBottom = 6.0
        @JvmField
        val pedalLabelMinHeight = 18.0
        @JvmField
        val pedalValueBottom = 8.0
        @JvmField
        val soundToggleBorderWidth = 1.5
        @JvmField
        val soundToggleGap = 12.0
        @JvmField
        val soundToggleMinHeight = 60.0
        @JvmField
        val soundTogglePaddingBottom = 10.0
        @JvmField
        val soundTogglePaddingLeft = 14.0
        @JvmField
        val soundTogglePaddingRight = 14.0
        @JvmField
        val soundTogglePaddingTop = 10.0
        @JvmField
        val stageFullTitlePaddingBottom = 6.0
        @JvmField
        val stageFullTitlePaddingLeft = 12.0
        @JvmField
        val stageFullTitlePaddingRight = 12.0
        @JvmField
        val stageFullTitlePaddingTop = 6.0
        @JvmField
        val stageSeeGap = 4.0
        @JvmField
        val stageSeeHeight = 44.0
        @JvmField
        val stageSeeMinHeight = 44.0
        @JvmField
        val stageSeePaddingLeft = 12.0
        @JvmField
        val stageSeePaddingRight = 12.0
        @JvmField
        val stageSeeSvgHeight = 18.0
        @JvmField
        val stageSeeSvgWidth = 18.0
        @JvmField
        val stageSlowGap = 4.0
        @JvmField
        val stageSlowHeight = 44.0
        @JvmField
        val stageSlowMinHeight = 44.0
        @JvmField
        val stageSlowPaddingLeft = 12.0
        @JvmField
        val stageSlowPaddingRight = 12.0
        @JvmField
        val stageSlowSvgHeight = 18.0
        @JvmField
        val stageSlowSvgWidth = 18.0
        @JvmField
        val studioReverseBadgePaddingBottom = 2.0
        @JvmField
        val studioReverseBadgePaddingLeft = 6.0
        @JvmField
        val studioReverseBadgePaddingRight = 6.0
        @JvmField
        val studioReverseBadgePaddingTop = 2.0
        @JvmField
        val studioOrbitHostFocusVisibleNotPointerFocusAfterBorderWidth = 2.0
        @JvmField
        val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetBottom = 2.0
        @JvmField
        val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetLeft = 2.0
        @JvmField
        val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetRight = 2.0
        @JvmField
        val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetTop = 2.0
        @JvmField
        val studioOrbitHostPaddingBottom = 32.0
        @JvmField
        val studioOrbitToolbarBottom = 4.0
        @JvmField
        val studioOrbitToolbarGap = 8.0
        @JvmField
        val studioOrbitToolbarLeft = 18.0
        @JvmField
        val studioOrbitToolbarRight = 10.0
        @JvmField
        val studioResetHeight = 44.0
        @JvmField
        val studioResetMinHeight = 44.0
        @JvmField
        val studioResetMinWidth = 44.0
        @JvmField
        val studioResetSvgHeight = 18.0
        @JvmField
        val studioResetSvgWidth = 18.0
        @JvmField
        val studioResetWidth = 44.0
        @JvmField
        val studioToolsGap = 6.0
        @JvmField
        val studioViewChipHeight = 40.0
        @JvmField
        val studioViewChipMinWidth = 56.0
        @JvmField
        val studioViewChipPaddingLeft = 12.0
        @JvmField
        val studioViewChipPaddingRight = 12.0
        @JvmField
        val studioViewMenuGap = 4.0
        /**
         * The throttle pedal uses 10 on the left where pedalFaceInsetLeft uses 7. This makes its
         * face inset equal on both sides at 10.
         */
        @JvmField
        val travelPedalThrottlePedalFaceInsetLeft = 10.0
        @JvmField
        val travelPedalThrottlePedalFaceInsetRight = 10.0
        val benchAudioStatusMarginBottom: Double = 0.0
        val benchAudioStatusMarginLeft: Double = 0.0
        val benchAudioStatusMarginRight: Double = 0.0
        val benchClusterMinHeight: Double = 0.0
        val benchConfigPanelMinHeight: Double = 0.0
        val benchConfigTabsPaddingLeft: Double = 0.0
        val benchConfigTabsPaddingRight: Double = 0.0
        val benchFocusOutlineWidth: Double = 0.0
        val benchInspectingEngineStageInsetBottom: Double = 0.0
        val benchInspectingEngineStageInsetTop: Double = 0.0
        val benchInspectingEngineStageMinHeight: Double = 0.0
        val benchMenuPaddingTop: Double = 0.0
        val benchPedalTrackBorderWidth: Double = 0.0
        val benchSettingsBorderWidth: Double = 0.0
        val benchSettingsHintMinWidth: Double = 0.0
        val benchSettingsValueMinWidth: Double = 0.0
        val benchStudioOrbitHostFocusVisibleOutlineWidth: Double = 0.0
        val benchStudioOrbitHostPointerFocusFocusOutlineWidth: Double = 0.0
        @JvmField
        val benchFocusVisibleOutlineOffset: Double = 2.0
        @JvmField
        val benchFocusVisibleOutlineWidth: Double = 2.0
        val bodyPaddingTop: Double = 0.0
        val configHelpMarginLeft: Double = 0.0
        val configHelpMarginRight: Double = 0.0
        val configHelpMarginTop: Double = 0.0
        val configScrollMinHeight: Double = 0.0
        val configSectionH3MarginLeft: Double = 0.0
        val configSectionH3MarginRight: Double = 0.0
        val configSectionH3MarginTop: Double = 0.0
        val configSectionMarginLeft: Double = 0.0
        val configSectionMarginRight: Double = 0.0
        val configSectionMarginTop: Double = 0.0
        val customDriveOptionsButtonMinWidth: Double = 0.0
        val customDriveRowTitleMarginLeft: Double = 0.0
        val customDriveRowTitleMarginRight: Double = 0.0
        val customDriveRowTitleMarginTop: Double = 0.0
        val dashConsoleMarginBottom: Double = 0.0
        val dashLedsFxInsetBottom: Double = 0.0
        val dashLedsFxInsetLeft: Double = 0.0
        val dashLedsFxInsetRight: Double = 0.0
        val dashLedsFxInsetTop: Double = 0.0
        val dashMidMinWidth: Double = 0.0
        val dashPaddingBottom: Double = 0.0
        val engineOptionsButtonSpanNth2MinWidth: Double = 0.0
        val engineStageMinHeight: Double = 0.0
        val engineStageViewportInsetBottom: Double = 0.0
        val engineStageViewportInsetLeft: Double = 0.0
        val engineStageViewportInsetRight: Double = 0.0
        val engineStageViewportInsetTop: Double = 0.0
        val engineTuningNoteMarginBottom: Double = 0.0
        val engineTuningNoteMarginLeft: Double = 0.0
        val engineTuningNoteMarginRight: Double = 0.0
        val gateCellMinWidth: Double = 0.0
        val gearCueMinWidth: Double = 0.0
        val gearGateMinWidth: Double = 0.0
        val hgateKnobBorderWidth: Double = 0.0
        val hgateKnobLeft: Double = 0.0
        val hgateKnobPaddingBottom: Double = 0.0
        val hgateKnobPaddingLeft: Double = 0.0
        val hgateKnobPaddingRight: Double = 0.0
        val hgateKnobPaddingTop: Double = 0.0
        val hgateKnobTop: Double = 0.0
        val hgateRailVBeforeTop: Double = 0.0
        val ignitionBorderWidth: Double = 0.0
        val ignitionPaddingBottom: Double = 0.0
        val ignitionPaddingLeft: Double = 0.0
        val ignitionPaddingRight: Double = 0.0
        val ignitionPaddingTop: Double = 0.0
        val inlineEngineViewportDiv1InsetBottom: Double = 0.0
        val inlineEngineViewportDiv1InsetLeft: Double = 0.0
        val inlineEngineViewportDiv1InsetRight: Double = 0.0
        val inlineEngineViewportDiv1InsetTop: Double = 0.0
        val knobBorderWidth: Double = 0.0
        val knobPaddingBottom: Double = 0.0
        val knobPaddingLeft: Double = 0.0
        val knobPaddingTop: Double = 0.0
        val ledAfterInsetBottom: Double = 0.0
        val ledAfterInsetLeft: Double = 0.0
        val ledAfterInsetRight: Double = 0.0
        val ledAfterInsetTop: Double = 0.0
        val modeWipeInsetBottom: Double = 0.0
        val modeWipeInsetLeft: Double = 0.0
        val modeWipeInsetRight: Double = 0.0
        val modeWipeInsetTop: Double = 0.0
        val pedalColumnMinWidth: Double = 0.0
        val pedalLabelMarginLeft: Double = 0.0
        val pedalLabelMarginRight: Double = 0.0
        val pedalLabelMarginTop: Double = 0.0
        val pedalValueLeft: Double = 0.0
        val pedalValueMarginBottom: Double = 0.0
        val pedalValueMarginLeft: Double = 0.0
        val pedalValueMarginRight: Double = 0.0
        val pedalValueMarginTop: Double = 0.0
        val pedalValueRight: Double = 0.0
        val stageFullTitleMarginBottom: Double = 0.0
        val stageFullTitleMarginLeft: Double = 0.0
        val stageFullTitleMarginRight: Double = 0.0
        val stageFullTitleMarginTop: Double = 0.0
        val stageSeeBorderWidth: Double = 0.0
        val stageSeePaddingBottom: Double = 0.0
        val stageSeePaddingTop: Double = 0.0
        val stageSlowBorderWidth: Double = 0.0
        val stageSlowPaddingBottom: Double = 0.0
        val stageSlowPaddingTop: Double = 0.0
        val studioOrbitToolbarPMarginBottom: Double = 0.0
        val studioOrbitToolbarPMarginLeft: Double = 0.0
        val studioOrbitToolbarPMarginRight: Double = 0.0
        val studioOrbitToolbarPMarginTop: Double = 0.0
        val studioOrbitToolbarPMinWidth: Double = 0.0
        val studioResetBorderWidth: Double = 0.0
        val studioViewChipBorderWidth: Double = 0.0
        val studioViewChipPaddingBottom: Double = 0.0
        val studioViewChipPaddingTop: Double = 0.0
        val studioViewMenuRight: Double = 0.0
        val travelPedalMinWidth: Double = 0.0
    }

}
