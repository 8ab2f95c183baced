package io.elvero.enginesimulator.design

/**
 * Colour tokens are properties of a Kotlin object, so they are created together on first access to
 * the object and shared from then on.
 */
object DT {

    // Colour tokens; a token assigned from another token shares its value.
    object Colors {
        /**
         * The three accent tokens are the root of the longest alias chains below. Changing one
         * here also changes every primary, checked, pressed and pass token that resolves to it.
         */
        val accent = DTColor(2450411)
        val accentStrong = DTColor(2053320)
        val accentTint = DTColor(15199997)
        val benchBackground = DTColor(15855851)
        val benchCockpitBgFocusVisibleOutlineColor = DTColor(13221285)
        val benchColor = DTColor(2107431)
        val benchFocusVisibleOutlineColor = DTColor(6844779)
        val benchPedalTrackBackground = DTColor(1054231)
        val benchCellBorder = DTColor(5858148)
        val benchCellText = DTColor(14015443)
        val benchCockpitLine = DTColor(4278602)
        val benchCockpitMuted = DTColor(10726567)
        val benchCockpitText = DTColor(15001827)
        val benchEngineFooterSurface = DTColor(1513244)
        val benchHair = DTColor(14277843)
        val benchHot = DTColor(16748911)
        /**
         * This token has the same literal as benchColor but is built separately. Editing one
         * leaves the other unchanged, unlike the assigned aliases.
         */
        val benchInk = DTColor(2107431)
        val benchLive = DTColor(12115109)
        val benchMuted = DTColor(6844779)
        /**
         * This token has the same literal as benchBackground and engineStageBackground, but each
         * is built separately. Editing one value does not update the others.
         */
        val benchPaper = DTColor(15855851)
        val benchPaperDeep = DTColor(15132640)
        /**
         * An alias must stay below the token it copies. Properties initialize in declaration
         * order, so moving an alias above its source would read the source before it is set.
         */
        val benchPrimary = accent
        val benchPrimaryStrong = accentStrong
        val benchPrimaryTint = accentTint
        val benchSelBorder = DTColor(15050885)
        val benchSelText = DTColor(2369574)
        val benchWarn = DTColor(14201434)
        /**
         * This token has the same literal as benchWarn but is separate. Change both if the status
         * colour should follow the warning colour.
         */
        val benchAudioStatusColor = DTColor(14201434)
        val benchConfigPanelColor = DTColor(2107431)
        val benchControlsBorderTopColor = DTColor(4278602)
        val benchControlsColor = DTColor(15001827)
        val benchMenuBackground = DTColor(1712414)
        val benchMenuColor = DTColor(10726567)
        val benchSettingsBorderTopColor = DTColor(4278602)
        val configAdColor = DTColor(7042692)
        val configHelpColor = DTColor(6253410)
        /**
         * This resolves to accentStrong through benchPrimaryStrong. The custom-drive,
         * engine-option and sound-toggle checked text colours follow it in turn.
         */
        val configPassColor = benchPrimaryStrong
        val configSectionH3SmallColor = DTColor(9147809)
        val configSectionSoundBackground = DTColor(16777215)
        val configSectionSoundBorderColor = DTColor(14672602)
        val customDriveOptionsButtonActiveBackground = DTColor(15922422)
        val customDriveOptionsButtonBackground = DTColor(16777215)
        val customDriveOptionsButtonBorderColor = DTColor(14672602)
        /**
         * The checked look resolves to the accent family: background to accentTint, border to
         * accent, and text to accentStrong through configPassColor.
         */
        val customDriveOptionsButtonCheckedBackground = benchPrimaryTint
        val customDriveOptionsButtonCheckedBorderColor = benchPrimary
        val customDriveOptionsButtonCheckedColor = configPassColor
        /**
         * Unchecked custom-drive buttons use independent literals. Only the checked variants
         * follow the accent tokens.
         */
        val customDriveOptionsButtonColor = DTColor(2107431)
        val customDriveRowTitleColor = DTColor(5134696)
        val dashColor = DTColor(15001827)
        val dashGearColor = DTColor(15265752)
        val dashLedsLimiterLedAfterBackground = DTColor(16734780)
        val dashMidBackground = DTColor(1317401)
        val dashMidBorderColor = DTColor(3752767)
        val dashTempEndColor = DTColor(9410968)
        val dashTempNeedleBackground = DTColor(16740431)
        val dashTempTickBackground = DTColor(14080985)
        val dashTempTrackBackground = DTColor(2831410)
        val engineOptionCodeColor = DTColor(5134696)
        val engineOptionsButtonActiveBackground = DTColor(15922422)
        val engineOptionsButtonBackground = DTColor(16777215)
        val engineOptionsButtonBorderColor = DTColor(14672602)
        val engineOptionsButtonColor = DTColor(2107431)
        /**
         * Pressed engine-option tokens copy the custom-drive checked tokens. Both controls
         * therefore change together whenever the accent family or those checked tokens change.
         */
        val engineOptionsButtonPressedBackground = customDriveOptionsButtonCheckedBackground
        val engineOptionsButtonPressedBorderColor = customDriveOptionsButtonCheckedBorderColor
        val engineOptionsButtonPressedEngineOptionCodeColor = customDriveOptionsButtonCheckedColor
        val engineOptionsSmallColor = DTColor(7042692)
        /**
         * The icon colour follows the pressed border, so it resolves to accent through two more
         * links.
         */
        val engineOptionsSvgColor = engineOptionsButtonPressedBorderColor
        val engineStageBackground = DTColor(15855851)
        val engineTuningNoteColor = DTColor(7042692)
        val engineTuningResetBackground = DTColor(16777215)
        val engineTuningResetBorderColor = DTColor(14672602)
        val engineTuningResetColor = DTColor(5134696)
        val gateCellBorderColor = DTColor(5858148)
        val gateCellColor = DTColor(14015443)
        val gateCellPressedBorderColor = DTColor(15050885)
        val gateCellPressedColor = DTColor(2369574)
        val gearCueColor = DTColor(10135452)
        val gearCueToneWarnColor = DTColor(14201434)
        val gearGateAutoGearCueColor = DTColor(13621199)
        val gearGateAutoGearCueToneWarnColor = DTColor(14201434)
        val gearHeadColor = DTColor(10726567)
        val gearPrefixColor = DTColor(10726567)
        val hgateKnobPreviewHgateKnobFaceBorderColor = DTColor(16766136)
        val hgateKnobSeatedHgateKnobFaceBorderColor = DTColor(16771545)
        val hgateKnobFaceBorderColor = DTColor(15050885)
        val hgateKnobTextColor = DTColor(2369574)
        val hgateRailBackground = DTColor(1185818)
        val hgateRailVBeforeBackground = DTColor(922389)
        val hgateSlotActiveColor = DTColor(15130575)
        val hgateSlotColor = DTColor(9410965)
        val hgateSlotGearSlotNColor = DTColor(7305589)
        val ignitionCaptionColor = DTColor(10726567)
        val ignitionCaptionOnColor = DTColor(15001827)
        val ignitionColor = DTColor(16777215)
        val ignitionCrankingIgnitionFaceBackground = DTColor(2768739)
        val ignitionCrankingIgnitionFaceColor = DTColor(14148859)
        val ignitionFaceBackground = DTColor(4019782)
        val ignitionFaceBorderColor = DTColor(5796189)
        val ignitionPressedIgnitionFaceBackground = DTColor(2366746)
        val ignitionPressedIgnitionFaceColor = DTColor(16748911)
        val knobBezelStroke = DTColor(16777215, 46)
        val knobBodyStroke = DTColor(724750)
        val knobDotFill = DTColor(4871507)
        val knobDotOnModeComfortFill = DTColor(12115109)
        val knobDotOnModeCustomFill = DTColor(7314943)
        val knobDotOnModeSportFill = DTColor(16756794)
        val knobDotOnModeSportPlusFill = DTColor(16727370)
        val knobGrooveStroke = DTColor(15001827)
        val knobNameModeComfortColor = DTColor(12115109)
        val knobNameModeCustomColor = DTColor(7314943)
        val knobNameModeSportColor = DTColor(16756794)
        val knobNameModeSportPlusColor = DTColor(16727370)
        val knobShadowFill = DTColor(0)
        val ledBackground = DTColor(2831410)
        val ledLaunchBackground = DTColor(15906116, 140)
        val ledZoneGreenLitAfterBackground = DTColor(8376458)
        val ledZoneRedLitAfterBackground = DTColor(16734780)
        val ledZoneYellowLitAfterBackground = DTColor(15906116)
        val ledFxBackground = DTColor(16774095)
        val literalBenchClusterFill9 = DTColor(15906116)
        val literalDriveModeKnobStopColor = DTColor(6121574)
        val literalDriveModeKnobStopColor2 = DTColor(2831153)
        val literalDriveModeKnobStopColor3 = DTColor(1712159)
        val pedalBiteBackground = DTColor(16777215, 46)
        val pedalDepthBackground = DTColor(15238239)
        val pedalFaceBorderColor = DTColor(12502973)
        val pedalFaceIBackground = DTColor(4213065)
        val pedalHintFill = DTColor(16777215)
        val pedalLabelColor = DTColor(10726567)
        val pedalTrackDisabledPedalValueColor = DTColor(7305589)
        val pedalValueColor = DTColor(11976887)
        val soundToggleBackground = DTColor(16777215)
        val soundToggleBorderColor = DTColor(14672602)
        /**
         * The checked sound toggle copies the pressed engine-option tokens. It sits three or four
         * links from the accent tokens and changes with them.
         */
        val soundToggleCheckedBackground = engineOptionsButtonPressedBackground
        val soundToggleCheckedBorderColor = engineOptionsSvgColor
        val soundToggleCheckedSpanColor = engineOptionsButtonPressedEngineOptionCodeColor
        /**
         * The unchecked toggle text and span use their own literals and do not follow the
         * engine-option or accent tokens.
         */
        val soundToggleColor = DTColor(2107431)
        val soundToggleSpanColor = DTColor(7042692)
        val speedoArcStroke = DTColor(4475982)
        val speedoDigitalFill = DTColor(14806216)
        val speedoDigitalBoxFill = DTColor(2239017)
        val speedoDigitalBoxStroke = DTColor(3752767)
        val speedoDigitalUnitFill = DTColor(9410968)
        val speedoFaceFill = DTColor(1119510)
        val speedoFaceStroke = DTColor(4146503)
        val speedoHubFill = DTColor(5133654)
        val speedoHubStroke = DTColor(8357766)
        val speedoHubDotFill = DTColor(2435885)
        val speedoInnerStroke = DTColor(2238764)
        val speedoNeedleFill = DTColor(16740431)
        val speedoNeedleTailFill = DTColor(13982268)
        val speedoNumFill = DTColor(13621199)
        val speedoTickMinorStroke = DTColor(7502974)
        val speedoTickStroke = DTColor(14080985)
        val stageFullTitleBackground = DTColor(15001310, 199)
        val stageFullTitleColor = DTColor(3359034)
        val stageSeeActiveBackground = DTColor(14014671)
        val stageSeeColor = DTColor(3359034)
        val stageSeePressedBackground = DTColor(3359034)
        val stageSeePressedColor = DTColor(16777215)
        val stageSlowActiveBackground = DTColor(14014671)
        val stageSlowColor = DTColor(3359034)
        val stageSlowPressedBackground = DTColor(3359034)
        val stageSlowPressedColor = DTColor(16777215)
        val studioReverseBadgeBackground = DTColor(16775134)
        val studioReverseBadgeColor = DTColor(12024095)
        val studioOrbitHostFocusVisibleNotPointerFocusAfterBorderColor = DTColor(6844779)
        val studioOrbitToolbarPColor = DTColor(7700600)
        val studioResetActiveBackground = DTColor(14014671)
        val studioResetColor = DTColor(3359034)
        val studioViewChipActiveBackground = DTColor(14014671)
        val studioViewChipBackground = DTColor(15001310, 199)
        val studioViewChipColor = DTColor(3359034)
        val studioViewChipPressedBackground = DTColor(3359034)
        val studioViewChipPressedColor = DTColor(15855851)
        /**
         * The tach tokens repeat the speedo literals one for one but are built separately. Editing
         * one gauge leaves the other as it is.
         */
        val tachArcStroke = DTColor(4475982)
        val tachDigitalFill = DTColor(14806216)
        val tachDigitalBoxFill = DTColor(2239017)
        val tachDigitalBoxStroke = DTColor(3752767)
        val tachDigitalUnitFill = DTColor(9410968)
        val tachFaceFill = DTColor(1119510)
        val tachFaceStroke = DTColor(4146503)
        val tachHubFill = DTColor(5133654)
        val tachHubStroke = DTColor(8357766)
        val tachHubDotFill = DTColor(2435885)
        val tachInnerStroke = DTColor(2238764)
        val tachLimiterTachDigitalFill = DTColor(16751742)
        val tachLimiterTachRedStroke = DTColor(16743004)
        val tachNeedleFill = DTColor(16740431)
        val tachNeedleTailFill = DTColor(13982268)
        val tachNumFill = DTColor(13621199)
        val tachNumRedFill = DTColor(15885125)
        val tachRedStroke = DTColor(15885125)
        val tachTickMinorStroke = DTColor(7502974)
        val tachTickRedStroke = DTColor(15885125)
        val tachTickStroke = DTColor(14080985)
        val telltaleColor = DTColor(4871507)
        val telltaleKindBatteryOnColor = DTColor(16734780)
        val telltaleKindColdOnColor = DTColor(7314943)
        val telltaleKindEngineOnColor = DTColor(15906116)
        val travelPedalBiteSlippingPedalBiteBackground = DTColor(16766136)
        val travelPedalThrottlePedalDepthBackground = DTColor(15238239)
    }
}
