/*
 * Defines the engine simulator's visual design tokens as read-only values grouped in nested Kotlin
 * objects: colours, opacities, radii, shadows, sizes, a second colour palette, type styles,
 * stacking order, a press effect, SVG attribute maps, gradients, icons and motion. Nothing here
 * computes at run time. The only logic is object initialisation and the references between tokens,
 * where an alias hands out the very same instance as its target, so editing a root value such as
 * Colors.accent restyles every alias downstream. TDS reads three colours from Colors, so touching
 * TDS first initialises Colors. Tokens that vary with the screen or with reduced motion are
 * DTResponsive values, a base plus media-tagged variants; choosing among them is left to the code
 * that reads them.
 */
package io.elvero.enginesimulator.design

/**
 * Design token values for the engine simulator UI.
 *
 * DT has no members of its own. Its tokens are reached through the nested objects, for example
 * DT.Typography.benchText, without any DT instance.
 *
 * Nested objects give the path DT.TDS.name, and each object is initialised once, on first access.
 *
 * Colour tokens are properties of a Kotlin object, so they are created together on first access to
 * the object and shared from then on.
 */
object DT {

    // Colour tokens; a token assigned from another token shares its value.
    object Colors {
        /**
         * Root of an alias chain. benchPrimary, customDriveOptionsButtonCheckedBorderColor,
         * engineOptionsButtonPressedBorderColor, engineOptionsSvgColor,
         * soundToggleCheckedBorderColor and TDS.tdsAdaptiveBlue500 all resolve to this same
         * instance, so changing this number restyles all six.
         */
        val accent = DTColor(2450411)
        /**
         * Root of the strong-accent chain: benchPrimaryStrong, configPassColor,
         * customDriveOptionsButtonCheckedColor, engineOptionsButtonPressedEngineOptionCodeColor,
         * soundToggleCheckedSpanColor and TDS.tdsAdaptiveBlue700 all end at this instance.
         */
        val accentStrong = DTColor(2053320)
        /**
         * Root of the tint chain: benchPrimaryTint, customDriveOptionsButtonCheckedBackground,
         * engineOptionsButtonPressedBackground, soundToggleCheckedBackground and
         * TDS.tdsAdaptiveBlue50 all resolve here.
         */
        val accentTint = DTColor(15199997)
        /**
         * benchPaper, engineStageBackground and studioViewChipPressedColor repeat this number as
         * separate DTColor calls rather than aliases, so editing one leaves the others unchanged.
         */
        val benchBackground = DTColor(15855851)
        val benchCockpitBgFocusVisibleOutlineColor = DTColor(13221285)
        /**
         * The same literal appears again in benchInk, benchConfigPanelColor,
         * customDriveOptionsButtonColor, engineOptionsButtonColor and soundToggleColor. These are
         * independent instances that only share the number today.
         */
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
        val benchInk = DTColor(2107431)
        val benchLive = DTColor(12115109)
        val benchMuted = DTColor(6844779)
        val benchPaper = DTColor(15855851)
        val benchPaperDeep = DTColor(15132640)
        /**
         * Kotlin runs these initialisers top to bottom, so an alias like this one has to stay
         * below the token it reads. Moving it above accent would leave it reading a property that
         * is not yet set.
         */
        val benchPrimary = accent
        val benchPrimaryStrong = accentStrong
        val benchPrimaryTint = accentTint
        val benchSelBorder = DTColor(15050885)
        val benchSelText = DTColor(2369574)
        val benchWarn = DTColor(14201434)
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
         * Two hops from the root: configPassColor → benchPrimaryStrong → accentStrong. It is the
         * same object as accentStrong, not a copy.
         */
        val configPassColor = benchPrimaryStrong
        val configSectionH3SmallColor = DTColor(9147809)
        val configSectionSoundBackground = DTColor(16777215)
        val configSectionSoundBorderColor = DTColor(14672602)
        val customDriveOptionsButtonActiveBackground = DTColor(15922422)
        val customDriveOptionsButtonBackground = DTColor(16777215)
        val customDriveOptionsButtonBorderColor = DTColor(14672602)
        /**
         * The checked state of the custom-drive buttons takes all three bench primary aliases:
         * tint background, accent border and, through configPassColor, strong accent text.
         */
        val customDriveOptionsButtonCheckedBackground = benchPrimaryTint
        val customDriveOptionsButtonCheckedBorderColor = benchPrimary
        val customDriveOptionsButtonCheckedColor = configPassColor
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
         * The pressed engine-option state borrows the checked custom-drive state instead of naming
         * the accents directly. Retargeting a customDriveOptionsButtonChecked token therefore also
         * changes these three and the sound-toggle checked tokens that copy them.
         */
        val engineOptionsButtonPressedBackground = customDriveOptionsButtonCheckedBackground
        val engineOptionsButtonPressedBorderColor = customDriveOptionsButtonCheckedBorderColor
        val engineOptionsButtonPressedEngineOptionCodeColor = customDriveOptionsButtonCheckedColor
        val engineOptionsSmallColor = DTColor(7042692)
        /**
         * This follows the pressed border colour and so resolves to accent. It is not
         * engineOptionsButtonColor.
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
        /**
         * 16766136 is the same value as 0xFFD4B8, the ring colour in the preview and seated knob
         * shadows, and as travelPedalBiteSlippingPedalBiteBackground. The three are written
         * separately and must be edited together to stay matched.
         */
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
        /**
         * Unlike most tokens, this one passes a second argument (46), as pedalBiteBackground does.
         * Without it the same RGB value is written as plain DTColor(16777215), as in
         * ignitionColor.
         */
        val knobBezelStroke = DTColor(16777215, 46)
        val knobBodyStroke = DTColor(724750)
        val knobDotFill = DTColor(4871507)
        /**
         * Each mode's dot fill equals its drop-shadow colour in Shadows, which is written in hex.
         * For example, 12115109 = 0xB8DCA5, 7314943 = 0x6F9DFF, 16756794 = 0xFFB03A and 16727370 =
         * 0xFF3D4A. The knobName mode colours repeat the same decimals, so one mode's colour sits
         * in three unlinked places.
         */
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
        /**
         * Same RGB number as ledZoneYellowLitAfterBackground and literalBenchClusterFill9, but
         * with a second argument of 140, so it is not interchangeable with them.
         */
        val ledLaunchBackground = DTColor(15906116, 140)
        /**
         * The lit-zone fills match the hex glow colours in Shadows: 8376458 = 0x7FD08A, 16734780 =
         * 0xFF5A3C and 15906116 = 0xF2B544. dashLedsLimiterLedAfterBackground also reuses
         * 16734780.
         */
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
        val soundToggleCheckedBackground = engineOptionsButtonPressedBackground
        val soundToggleCheckedBorderColor = engineOptionsSvgColor
        val soundToggleCheckedSpanColor = engineOptionsButtonPressedEngineOptionCodeColor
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
        /**
         * The value pair (15001310, 199) is repeated exactly in studioViewChipBackground as a
         * separate instance.
         */
        val stageFullTitleBackground = DTColor(15001310, 199)
        val stageFullTitleColor = DTColor(3359034)
        /**
         * The stageSee and stageSlow groups carry identical numbers in active, base and pressed
         * states. They are written independently, so keeping the two buttons alike means editing
         * both.
         */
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
         * The tach and speedo dial tokens match value for value across arc, face, hub, inner ring,
         * needle, numbers and ticks. Only tach adds red-zone and limiter tokens.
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
        /**
         * 16743004 equals 0xFF7A5C, the colour of Shadows.tachLimiterTachRedDropShadow, so the
         * limiter stroke and its glow share one RGB value.
         */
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
        /**
         * The telltale on-colours reuse numbers found elsewhere: 16734780 (red LED zone), 7314943
         * (custom mode) and 15906116 (yellow LED zone).
         */
        val telltaleKindBatteryOnColor = DTColor(16734780)
        val telltaleKindColdOnColor = DTColor(7314943)
        val telltaleKindEngineOnColor = DTColor(15906116)
        val travelPedalBiteSlippingPedalBiteBackground = DTColor(16766136)
        val travelPedalThrottlePedalDepthBackground = DTColor(15238239)
    }

    // Design tokens: opacity, corner radius, shadow and size groups, each as a nested object of constants.
    // Opacity tokens.
    object Opacity {
        /**
         * These are plain vals, not const, so Kotlin callers read them through the object
         * instance. Every value in this group lies between 0.0 and 0.75, and this one sits at the
         * bottom of that range.
         */
        val ledFxOpacity = 0.0
        val benchSettingsDisabledOpacity = 0.55
        val studioExpandDisabledOpacity = 0.55
        val configSectionEngineTuningCustomDriveOptionsButtonDisabledOpacity = 0.45
        val gateCellDisabledOpacity = 0.5
        val pedalTrackDisabledPedalFaceOpacity = 0.5
        val hgateKnobDisabledOpacity = 0.55
        /**
         * ignitionBlockedOpacity and ignitionDisabledOpacity are separate tokens that happen to
         * hold the same 0.75.
         */
        val ignitionBlockedOpacity = 0.75
        val ignitionDisabledOpacity = 0.75
        val knobDisabledOpacity = 0.75
        val knobShadowOpacity = 0.45
    }

    // Corner radii.
    object Radii {
        /**
         * A radius of 0.0 gives square corners for the settings block.
         */
        val benchSettingsRadius = 0.0
        val benchPedalTrackRadius = 10.0
        val configSectionSoundRadius = 14.0
        val engineTuningResetRadius = 12.0
        val customDriveOptionsButtonRadius = 12.0
        val engineOptionsButtonRadius = 14.0
        val soundToggleRadius = 14.0
        val dashMidRadius = 8.0
        val dashTempNeedleRadius = 1.0
        /**
         * The three dash-temperature radii are half of a matching Sizes dimension: tick 0.7 = 1.4
         * / 2, needle 1.0 = 2.0 / 2, track 2.0 = 4.0 / 2. Changing a width or height without its
         * radius changes the end shape.
         */
        val dashTempTickRadius = 0.7
        val dashTempTrackRadius = 2.0
        val gateCellRadius = 8.0
        val hgateRadius = 10.0
        val stageFullTitleRadius = 10.0
        val hgateRailRadius = 4.0
        /**
         * knobRadius 22.0 is half of knobMinHeight 44.0, and stageSeeRadius and stageSlowRadius
         * are half of their 44.0 heights. The radius therefore spans the full half-height of those
         * controls.
         */
        val knobRadius = 22.0
        val stageSeeRadius = 22.0
        val stageSlowRadius = 22.0
        /**
         * Against ledHeight 6.0, a radius of 1.5 is a quarter of the height, so the LED corners
         * are rounded but not fully round.
         */
        val ledRadius = 1.5
        val ledFxRadius = 1.5
        val pedalBiteRadius = 2.0
        val pedalDepthRadius = 2.0
        val pedalFaceIRadius = 2.0
        val pedalFaceRadius = 6.0
        val studioReverseBadgeRadius = 6.0
        /**
         * 999.0 is far above half of studioViewChipHeight (40.0 / 2 = 20.0). Under the usual rule
         * that a radius is capped at half the side, the chip ends render as full semicircles.
         */
        val studioViewChipRadius = 999.0
    }

    // Box shadows. Arguments: x, y, blur, spread, color, inset.
    object Shadows {
        /**
         * Base is null, so this token has no shadow value outside its single variant.
         * DTMedia(620.0) passes the breakpoint positionally, whereas Sizes spells the same 620.0
         * as minWidth. By the argument order given above, the variant's shadow has zero offset and
         * blur with spread 1.0, which draws a one-unit ring.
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
        /**
         * Inset is true, so this shadow falls inside the track. A 1.0 downward offset with 4.0
         * blur darkens mainly the top inner edge.
         */
        val benchPedalTrackShadow = listOf(
            DTShadow(0.0, 1.0, 4.0, 0.0, DTColor(0x000000, 153), true),
        )
        val dashConsoleShadow = listOf(
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 15), true),
        )
        /**
         * An explicit empty list, not null: the lit LED state carries a defined "no shadow" value.
         */
        val dashLedsLedLitShadow = emptyList<DTShadow>()
        val dashLedsLimiterLedAfterShadow = listOf(
            DTShadow(0.0, 0.0, 5.0, 0.0, DTColor(0xFF5A3C), false),
        )
        /**
         * Mixes an inset dark shadow with an outer light line one unit down. Kotlin keeps list
         * order, so the order written here is the order a renderer receives.
         */
        val dashMidShadow = listOf(
            DTShadow(0.0, 1.0, 3.0, 0.0, DTColor(0x000000, 170), true),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 13), false),
        )
        val gateCellPressedShadow = listOf(
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), true),
            DTShadow(0.0, 2.0, 5.0, 0.0, DTColor(0x000000, 136), false),
        )
        val gateCellShadow = listOf(
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0x69716E, 96), true),
            DTShadow(0.0, 2.0, 2.0, 0.0, DTColor(0x000000, 85), false),
        )
        /**
         * Dragging, preview and seated faces share the same first shadow (0, 6, 10, black with
         * 187) and the same inset highlight. Preview adds a spread-2.0 ring with second argument
         * 102, and seated adds a spread-3.0 ring with no second argument. The plain face below
         * uses a smaller (0, 3, 6) drop.
         */
        val hgateKnobDraggingHgateKnobFaceShadow = listOf(
            DTShadow(0.0, 6.0, 10.0, 0.0, DTColor(0x000000, 187), false),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), true),
        )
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
         * The third entry has y = -2.0 and inset true, so its offset points upward, opposite to
         * the highlight above it.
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
         * Each mode glow has blur 2.5 and no offset or spread, in a colour equal to that mode's
         * dot fill in Colors.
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
        /**
         * The LED zone glows use blur 5.0 with zero offset and spread. Their hex colours equal the
         * decimal lit-zone fills in Colors.
         */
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
         * Three layers: a solid copy five units down (blur 0.0), a softer blurred shadow at seven
         * units, and an inset one-unit highlight.
         */
        val pedalFaceShadow = listOf(
            DTShadow(0.0, 5.0, 0.0, 0.0, DTColor(0x424A48), false),
            DTShadow(0.0, 7.0, 5.0, 0.0, DTColor(0x000000, 153), false),
            DTShadow(0.0, 1.0, 0.0, 0.0, DTColor(0xFFFFFF, 153), true),
        )
        val pedalHintDropShadow = listOf(
            DTShadow(0.0, 1.0, 1.0, 0.0, DTColor(0x000000, 119), false),
        )
        /**
         * Same RGB as Colors.tachLimiterTachRedStroke, with a second argument of 153 and blur 3.0.
         */
        val tachLimiterTachRedDropShadow = listOf(
            DTShadow(0.0, 0.0, 3.0, 0.0, DTColor(0xFF7A5C, 153), false),
        )
    }

    object Sizes {
        @JvmField
        val benchMarginBottom = DTResponsive(
            null,
            listOf(DTVariant(DTMedia(minWidth = 620.0), 0.0))
        )
        @JvmField
        val benchMarginTop = DTResponsive(
            null,
            listOf(DTVariant(DTMedia(minWidth = 620.0), 0.0))
        )
        @JvmField
        val benchMaxWidth = DTResponsive(
            null,
            listOf(DTVariant(DTMedia(minWidth = 620.0), 480.0))
        )
        /**
         * 126.0 also appears as benchPedalH's base, gearGridHeight and hgateHeight. These are
         * separate literals, so resizing one leaves the others at 126.0.
         */
        @JvmField
        val benchPedalTrackHeight = 126.0
        @JvmField
        val benchPedalTrackMinWidth = 34.0
        @JvmField
        val benchColGap = DTResponsive(
            16.0,
            listOf(
                DTVariant(DTMedia(maxHeight = 780.0), 12.0),
                DTVariant(DTMedia(maxWidth = 339.0), 10.0)
            )
        )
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
         * This value is negative. Code applying it must accept a margin below zero.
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
         * dashMidW below holds the same 98.0 as a separate field, so the two can drift apart if
         * only one is edited.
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
        /**
         * The temperature gauge parts are a 70.0 × 4.0 track, 1.4 × 7.0 ticks and a 2.0 × 10.0
         * needle, all within the 12.0 dashTempHeight.
         */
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
         * All four insets are -6.0. Read as distances in from the knob's edges, this places the
         * layer 6 beyond every side of the 44.0 knob, 56.0 across.
         */
        @JvmField
        val hgateKnobBeforeInsetBottom = -6.0
        @JvmField
        val hgateKnobBeforeInsetLeft = -6.0
        @JvmField
        val hgateKnobBeforeInsetRight = -6.0
        @JvmField
        val hgateKnobBeforeInsetTop = -6.0
        /**
         * A 34.0 face centred in the 44.0 knob leaves (44 − 34) / 2 = 5.0 on each side.
         */
        @JvmField
        val hgateKnobHeight = 44.0
        @JvmField
        val hgateKnobWidth = 44.0
        @JvmField
        val hgateKnobFaceBorderWidth = 1.0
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
        /**
         * Gear slots are 24.0 square, smaller than the 44.0 knob that moves between them.
         */
        @JvmField
        val hgateSlotHeight = 24.0
        @JvmField
        val hgateSlotWidth = 24.0
        @JvmField
        val ignitionFaceBorderWidth = 2.0
        /**
         * A 36.0 face in the 44.0 ignition button leaves (44 − 36) / 2 = 4.0 a side, and
         * ignitionFaceBorderWidth 2.0 takes half of that margin.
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
         * The insets are asymmetric: left 7.0, right 10.0, top 10.0, bottom 30.0. The throttle
         * variant below overrides left to 10.0 and leaves right at 10.0.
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
        /**
         * Geometry.svgPedalHint uses a 24-unit viewBox, so drawn at 22.0 the icon scales by 22 /
         * 24 ≈ 0.92.
         */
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
        /**
         * The focus ring is 2.0 wide and inset 2.0 on all four sides.
         */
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
        /**
         * A 40.0-tall chip with a 56.0 minimum width and 12.0 side padding leaves at least 56 − 24
         * = 32.0 for content.
         */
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

    /** TDS adaptive colour tokens. Colours are given as RGB, optionally with an alpha value. */
    object TDS {
        /**
         * Reading any TDS token first initialises Colors, since three TDS values are the same
         * instances as Colors.accentTint, accent and accentStrong.
         */
        val tdsAdaptiveBlue50              = Colors.accentTint
        /**
         * 0x33 is 51, and 51 / 255 = 0.2, which is where the 20% figure comes from if the second
         * argument is a 0–255 alpha.
         */
        val tdsAdaptiveDimmedBackground     = DTColor(0x000000, 0x33) // 불투명도 20%
        val tdsAdaptiveRed100              = DTColor(0xFFD4D6)   // 연한 빨강
        /**
         * Holds the same number as tdsAdaptiveGrey200 but is a separate DTColor, not an alias.
         */
        val tdsAdaptiveHairlineBorder       = DTColor(0xE5E8EB)
        val tdsAdaptiveBackgroundLevel02    = DTColor(0xFFFFFF)
        val tdsAdaptiveBackgroundLevel01    = DTColor(0xFFFFFF)
        val tdsAdaptiveBackgroundLevelB01   = DTColor(0xF2F4F6)
        val tdsAdaptiveBackground           = DTColor(0xFFFFFF)
        /**
         * Duplicates tdsAdaptiveDimmedBackground value for value as a second, independent
         * instance.
         */
        val tdsAdaptiveBackgroundDimmed     = DTColor(0x000000, 0x33)
        val tdsAdaptiveBlue500              = Colors.accent
        val tdsAdaptiveBlue700              = Colors.accentStrong
        /**
         * The grey ramp runs from 0x191F28 at 900 to 0xF9FAFB at 50, lightening as the number
         * falls. Grey100 repeats the value of BackgroundLevelB01 and GreyBackground.
         */
        val tdsAdaptiveGrey900              = DTColor(0x191F28)
        val tdsAdaptiveGrey800              = DTColor(0x333D4B)
        val tdsAdaptiveGrey700              = DTColor(0x4E5968)
        val tdsAdaptiveGrey600              = DTColor(0x6B7684)
        val tdsAdaptiveGrey500              = DTColor(0x8B95A1)
        val tdsAdaptiveGrey400              = DTColor(0xB0B8C1)
        val tdsAdaptiveGrey300              = DTColor(0xD1D6DB)
        val tdsAdaptiveGrey200              = DTColor(0xE5E8EB)
        val tdsAdaptiveGrey100              = DTColor(0xF2F4F6)
        val tdsAdaptiveGrey50               = DTColor(0xF9FAFB)
        val tdsAdaptiveRed900               = DTColor(0xA51926)
        val tdsAdaptiveRed800               = DTColor(0xBC1B2A)
        val tdsAdaptiveRed700               = DTColor(0xD22030)
        val tdsAdaptiveRed600               = DTColor(0xE42939)
        val tdsAdaptiveRed500               = DTColor(0xF04452)
        val tdsAdaptiveRed400               = DTColor(0xF66570)
        val tdsAdaptiveRed300               = DTColor(0xFB8890)
        val tdsAdaptiveRed200               = DTColor(0xFEAFB4)
        val tdsAdaptiveRed50                = DTColor(0xFFEEEE)
        val tdsAdaptiveOrange500            = DTColor(0xFE9800)
        val tdsAdaptiveOrange400            = DTColor(0xFFA927)
        val tdsAdaptiveOrange300            = DTColor(0xFFBD51)
        val tdsAdaptiveOrange200            = DTColor(0xFFCD80)
        val tdsAdaptiveOrange100            = DTColor(0xFFE0B0)
        val tdsAdaptiveOrange50             = DTColor(0xFFF3E0)
        val tdsAdaptiveGreen900             = DTColor(0x027648)
        val tdsAdaptiveGreen800             = DTColor(0x028450)
        val tdsAdaptiveGreen700             = DTColor(0x029359)
        val tdsAdaptiveGreen600             = DTColor(0x02A262)
        val tdsAdaptiveGreen500             = DTColor(0x03B26C)
        val tdsAdaptiveGreen400             = DTColor(0x15C47E)
        val tdsAdaptiveGreen300             = DTColor(0x3FD599)
        val tdsAdaptiveGreen200             = DTColor(0x76E4B8)
        val tdsAdaptiveGreen100             = DTColor(0xAEEFD5)
        val tdsAdaptiveGreen50              = DTColor(0xF0FAF6)
        val tdsAdaptiveFloatBackground          = DTColor(0xFFFFFF)
        val tdsAdaptiveLayeredBackground        = DTColor(0xFFFFFF)
        val tdsAdaptiveGreyBackground           = DTColor(0xF2F4F6)
        /**
         * The second arguments in the opacity ramps rise from 0x05 (5) to 0x75 (117). On a 0–255
         * reading that is about 2% up to about 46%.
         */
        val tdsAdaptiveGreyOpacity50            = DTColor(0x022047, 0x05)
        val tdsAdaptiveGreyOpacity100           = DTColor(0xF2F4F6)
        val tdsAdaptiveGreyOpacity200           = DTColor(0x001B37, 0x1A)
        val tdsAdaptiveGreyOpacity300           = DTColor(0x001D3A, 0x2E)
        val tdsAdaptiveGreyOpacity400           = DTColor(0x001936, 0x4F)
        val tdsAdaptiveGreyOpacity500           = DTColor(0x031832, 0x75)
        val tdsAdaptiveOpacity50                = DTColor(0x001733 , 0x05)
        val tdsAdaptiveOpacity100               = DTColor(0x022047, 0x0D)
        val tdsAdaptiveOpacity200               = DTColor(0x001B37, 0x1A)
        val tdsAdaptiveOpacity300               = DTColor(0x001D3A, 0x2E)
        val tdsAdaptiveOpacity400               = DTColor(0x001936, 0x4F)
        val tdsAdaptiveOpacity500               = DTColor(0x031832, 0x75)
        /**
         * This entry carries an explicit DTColor type, while the other TDS entries rely on
         * inference; the resulting type is the same.
         */
        val tdsTRadioIndicatorBackgroundColor: DTColor = DTColor(0xFFFFFF)
    }

    object Typography {
        /**
         * private const values are compile-time constants, inlined into the styles below and not
         * visible outside Typography. Most line heights are simple multiples of a font size: 19.6
         * = 1.4 × 14, 15.4 = 1.4 × 11, 16.8 = 1.4 × 12, 22.5 = 1.5 × 15 and 24.0 = 1.5 × 16.
         */
        private const val bodyLineHeight: Double = 19.6
        private const val smallLineHeight: Double = 16.0
        private const val hintLineHeight: Double = 15.4
        private const val labelLineHeight: Double = 16.8
        private const val h3LineHeight: Double = 18.0
        private const val portalLineHeight: Double = 24.0
        private const val gearLineHeight: Double = 14.0
        private const val strongLineHeight: Double = 22.5
        private const val slotLineHeight: Double = 12.0
        private const val captionLineHeight: Double = 10.0
        /**
         * Chains to portalLineHeight (24.0). engineOptionCodeText, telltaleTextText and
         * contextPortalText all move if portalLineHeight changes.
         */
        private const val codeLineHeight: Double = portalLineHeight
        /**
         * Resolves to smallLineHeight (16.0), which pedalLabelText, the gear head and cue styles,
         * benchAudioStatusText and studioOrbitToolbarPText end up using.
         */
        private const val cueLineHeight: Double = smallLineHeight
        /**
         * Resolves to gearLineHeight (14.0), shared by hgateKnobTextText, gearPrefixText and
         * dashGearText.
         */
        private const val prefixLineHeight: Double = gearLineHeight
        private const val spanLineHeight: Double = h3LineHeight
        /**
         * seeLineHeight and resetLineHeight both resolve to labelLineHeight (16.8). Changing
         * labelLineHeight moves the settings label, configAdText, configPassText, the stage see
         * and slow styles, studioViewChipText and studioResetText together.
         */
        private const val seeLineHeight: Double = labelLineHeight
        private const val resetLineHeight: Double = labelLineHeight

        /**
         * The note uses h3LineHeight 18.0 at size 13, a ratio of about 1.38. The reset style below
         * uses the literal 18.2 = 1.4 × 13.
         */
        val engineTuningNoteText = DTTypography(size = 13.0, weight = 400, lineHeight = h3LineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val engineTuningResetText = DTTypography(size = 13.0, weight = 600, lineHeight = 18.2, tracking = -0.14, design = DTFontDesign.SYSTEM)

        val pedalLabelText = DTTypography(size = 12.0, weight = 400, lineHeight = cueLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        /**
         * Line height equals the 12.0 size, a ratio of 1.0, as with hgateSlotText.
         */
        val pedalValueText = DTTypography(size = 12.0, weight = 400, lineHeight = slotLineHeight, tracking = -0.14, design = DTFontDesign.MONOSPACED)
        val soundToggleSpanText = DTTypography(size = 12.0, weight = 700, lineHeight = spanLineHeight, tracking = -0.16, design = DTFontDesign.SYSTEM)
        val soundToggleStrongText = DTTypography(size = 15.0, weight = 700, lineHeight = strongLineHeight, tracking = -0.16, design = DTFontDesign.SYSTEM)
        /**
         * A tracking of -0.28 at size 14 is -0.02 per size unit, the same ratio as knobNameText
         * (-0.2 at 10) and engineOptionsStrongText (-0.3 at 15).
         */
        val hgateKnobTextText = DTTypography(size = 14.0, weight = 700, lineHeight = prefixLineHeight, tracking = -0.28, design = DTFontDesign.MONOSPACED)
        /**
         * Line height equals size, 15.0 here and 22.0 for the paddle style, so these lines add no
         * leading.
         */
        val gateCellText = DTTypography(size = 15.0, weight = 600, lineHeight = 15.0, tracking = -0.14, design = DTFontDesign.MONOSPACED)
        val gateCellPaddleText = DTTypography(size = 22.0, weight = 600, lineHeight = 22.0, tracking = -0.14, design = DTFontDesign.MONOSPACED)
        val hgateSlotText = DTTypography(size = 12.0, weight = 600, lineHeight = slotLineHeight, tracking = -0.14, design = DTFontDesign.MONOSPACED)
        val gearHeadText = DTTypography(size = 12.0, weight = 400, lineHeight = cueLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val gearGateAutoGearCueText = DTTypography(size = 12.0, weight = 600, lineHeight = cueLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val gearCueToneWarnText = DTTypography(size = 12.0, weight = 600, lineHeight = cueLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val gearCueText = DTTypography(size = 12.0, weight = 400, lineHeight = cueLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        /**
         * benchText and contextCockpitText are identical in every argument but are built as two
         * separate DTTypography values.
         */
        val benchText = DTTypography(size = 14.0, weight = 400, lineHeight = bodyLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        /**
         * Matches soundToggleStrongText except for tracking: -0.3 here against -0.16 there.
         */
        val engineOptionsStrongText = DTTypography(size = 15.0, weight = 700, lineHeight = strongLineHeight, tracking = -0.3, design = DTFontDesign.SYSTEM)
        /**
         * 16.2 = 1.35 × 12, written as a literal rather than through a named line height.
         */
        val engineOptionsSmallText = DTTypography(size = 12.0, weight = 400, lineHeight = 16.2, tracking = -0.16, design = DTFontDesign.SYSTEM)
        val benchAudioStatusText = DTTypography(size = 12.0, weight = 400, lineHeight = smallLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val benchSettingsLabelText = DTTypography(size = 12.0, weight = 600, lineHeight = labelLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val benchSettingsHintText = DTTypography(size = 11.0, weight = 400, lineHeight = hintLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val contextCockpitText = DTTypography(size = 14.0, weight = 400, lineHeight = bodyLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val contextPortalText = DTTypography(size = 16.0, weight = 400, lineHeight = portalLineHeight, tracking = -0.16, design = DTFontDesign.SYSTEM)
        /**
         * A tracking of -0.42 at size 14 is -0.03 per size unit. gearPrefixText repeats this style
         * exactly.
         */
        val dashGearText = DTTypography(size = 14.0, weight = 600, lineHeight = gearLineHeight, tracking = -0.42, design = DTFontDesign.MONOSPACED)
        val dashTempEndText = DTTypography(size = 9.0, weight = 600, lineHeight = 9.0, tracking = -0.14, design = DTFontDesign.MONOSPACED)
        val configHelpText = DTTypography(size = 13.0, weight = 400, lineHeight = 19.5, tracking = -0.16, design = DTFontDesign.SYSTEM)
        val configAdText = DTTypography(size = 12.0, weight = 600, lineHeight = labelLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val customDriveRowTitleText = DTTypography(size = 13.0, weight = 600, lineHeight = h3LineHeight, tracking = -0.16, design = DTFontDesign.SYSTEM)
        /**
         * 15.6 = 1.2 × 13, tighter than the 1.4 to 1.5 ratios used by most text styles.
         */
        val customDriveOptionsButtonText = DTTypography(size = 13.0, weight = 600, lineHeight = 15.6, tracking = -0.16, design = DTFontDesign.SYSTEM)
        val configPassText = DTTypography(size = 12.0, weight = 600, lineHeight = labelLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        /**
         * 21.0 = 1.5 × 14, written as a literal.
         */
        val configSectionH3Text = DTTypography(size = 14.0, weight = 700, lineHeight = 21.0, tracking = -0.16, design = DTFontDesign.SYSTEM)
        val configSectionH3SmallText = DTTypography(size = 12.0, weight = 500, lineHeight = h3LineHeight, tracking = -0.16, design = DTFontDesign.SYSTEM)
        val knobNameText = DTTypography(size = 10.0, weight = 700, lineHeight = captionLineHeight, tracking = -0.2, design = DTFontDesign.SYSTEM)
        val ignitionCaptionText = DTTypography(size = 10.0, weight = 600, lineHeight = captionLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val gearPrefixText = DTTypography(size = 14.0, weight = 600, lineHeight = prefixLineHeight, tracking = -0.42, design = DTFontDesign.MONOSPACED)
        val studioViewChipText = DTTypography(size = 12.0, weight = 600, lineHeight = resetLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val studioReverseBadgeText = DTTypography(size = 11.0, weight = 700, lineHeight = hintLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val stageFullTitleText = DTTypography(size = 13.0, weight = 600, lineHeight = spanLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val stageSlowText = DTTypography(size = 12.0, weight = 600, lineHeight = seeLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        val stageSeeText = DTTypography(size = 12.0, weight = 600, lineHeight = seeLineHeight, tracking = -0.14, design = DTFontDesign.SYSTEM)
        /**
         * The dial styles pass lineHeight = null and set tabularNumbers explicitly: true only for
         * the digital readouts. The other styles omit tabularNumbers and take DTTypography's
         * default.
         */
        val tachNumText = DTTypography(size = 15.17, weight = 700, lineHeight = null, tracking = -0.14, design = DTFontDesign.MONOSPACED, tabularNumbers = false)
        val tachDigitalUnitText = DTTypography(size = 15.17, weight = 600, lineHeight = null, tracking = -0.14, design = DTFontDesign.MONOSPACED, tabularNumbers = false)
        val tachDigitalText = DTTypography(size = 16.0, weight = 700, lineHeight = null, tracking = -0.14, design = DTFontDesign.MONOSPACED, tabularNumbers = true)
        val speedoNumText = DTTypography(size = 15.17, weight = 700, lineHeight = null, tracking = -0.14, design = DTFontDesign.MONOSPACED, tabularNumbers = false)
        val speedoDigitalUnitText = DTTypography(size = 15.17, weight = 600, lineHeight = null, tracking = -0.14, design = DTFontDesign.MONOSPACED, tabularNumbers = false)
        val speedoDigitalText = DTTypography(size = 16.0, weight = 700, lineHeight = null, tracking = -0.14, design = DTFontDesign.MONOSPACED, tabularNumbers = true)
        /**
         * A tracking of -0.8 at size 16 is -0.05 per size unit. telltaleTextText below uses -0.96,
         * which is -0.06.
         */
        val engineOptionCodeText = DTTypography(size = 16.0, weight = 400, lineHeight = codeLineHeight, tracking = -0.8, design = DTFontDesign.SYSTEM)
        val telltaleTextText = DTTypography(size = 16.0, weight = 400, lineHeight = codeLineHeight, tracking = -0.96, design = DTFontDesign.SYSTEM)
        /**
         * Same argument pattern as the one-line styles, only spread over several lines.
         */
        val studioOrbitToolbarPText = DTTypography(
            size = 10.0,
            weight = 400,
            lineHeight = smallLineHeight,
            tracking = -0.14,
            design = DTFontDesign.SYSTEM,
        )
        val studioResetText = DTTypography(
            size = 12.0,
            weight = 600,
            lineHeight = resetLineHeight,
            tracking = -0.14,
            design = DTFontDesign.SYSTEM,
        )
    }

    /** Z-index values (dimensionless). */
    object ZIndex {
        /**
         * Stored as Doubles. The inspecting stage's 40.0 is above the focus ring's 1.0.
         */
        val benchInspectingEngineStageZIndex: Double = 40.0
        val studioOrbitHostFocusVisibleNotPointerFocusAfterZIndex: Double = 1.0
    }

    object Effects {
        /**
         * Brightness 0.85 darkens the pressed control. Motion.pressableTransition lists a "filter"
         * entry, the property this token sets.
         */
        val pressablePressedOrActiveNotDisabledNotAriaDisabledBrightness: DTFilter = DTFilter.Brightness(0.85)
    }

    object Geometry {
        /**
         * Values are strings keyed by SVG attribute names, so a malformed number is not caught at
         * compile time. The knob circles share centre (22, 22), while the shadow sits one unit
         * lower at cy 23. Radii shrink outward-in: shadow 16.4, body 16, bezel 15.2.
         */
        val svgKnobBezel = mapOf("cx" to "22", "cy" to "22", "r" to "15.2")
        val svgKnobBody = mapOf("cx" to "22", "cy" to "22", "r" to "16")
        /**
         * Holds only a radius, with no cx or cy entry.
         */
        val svgKnobDot = mapOf("r" to "1.8")
        val svgKnobShadow = mapOf("cx" to "22", "cy" to "23", "r" to "16.4")
        /**
         * A 44 × 44 size over a 44 × 44 viewBox draws at 1:1, matching Sizes.knobSvgWidth and
         * knobSvgHeight of 44.0.
         */
        val svgKnobSvg = mapOf("height" to "44", "viewBox" to "0 0 44 44", "width" to "44")
        val svgKnobViewBox = mapOf("viewBox" to "0 0 44 44")
        val svgPedalFaceViewBox = mapOf("viewBox" to "0 0 24 24")
        val svgPedalHint = mapOf("viewBox" to "0 0 24 24")
        /**
         * The readout text sits at x 100, the middle of the 200-wide viewBox. Its box spans x 62
         * to 62 + 76 = 138, centred on the same line. The speedo box runs y 114 to 140 and the
         * tach box below runs y 116 to 140.
         */
        val svgSpeedoDigital = mapOf("x" to "100", "y" to "126.5")
        val svgSpeedoDigitalBox = mapOf("height" to "26", "rx" to "5", "width" to "76", "x" to "62", "y" to "114")
        val svgSpeedoDigitalUnit = mapOf("x" to "100", "y" to "150")
        /**
         * A radius of 80 about (100, 84) spans x 20 to 180 and y 4 to 164, so the face reaches the
         * bottom of the 164-tall viewBox exactly.
         */
        val svgSpeedoFace = mapOf("cx" to "100", "cy" to "84", "r" to "80")
        val svgSpeedoHub = mapOf("cx" to "100", "cy" to "84", "r" to "7")
        val svgSpeedoHubDot = mapOf("cx" to "100", "cy" to "84", "r" to "2.6")
        val svgSpeedoInner = mapOf("cx" to "100", "cy" to "84", "r" to "72")
        val svgSpeedoViewBox = mapOf("viewBox" to "0 0 200 164")
        val svgTachDigital = mapOf("x" to "100", "y" to "128")
        val svgTachDigitalBox = mapOf("height" to "24", "rx" to "5", "width" to "76", "x" to "62", "y" to "116")
        val svgTachDigitalUnit = mapOf("x" to "100", "y" to "150")
        val svgTachFace = mapOf("cx" to "100", "cy" to "84", "r" to "80")
        val svgTachHub = mapOf("cx" to "100", "cy" to "84", "r" to "7")
        val svgTachHubDot = mapOf("cx" to "100", "cy" to "84", "r" to "2.6")
        val svgTachInner = mapOf("cx" to "100", "cy" to "84", "r" to "72")
        /**
         * A triangle 5.6 wide at y 88 with its tip at (100, 20), which is 64 above the hub centre
         * and inside the inner ring, whose top is at 84 − 72 = 12.
         */
        val svgTachNeedle = mapOf("points" to "97.2,88 100,20 102.8,88")
        /**
         * The tail is 7 wide across the hub line y 84 and points 16 down to y 100.
         */
        val svgTachNeedleTail = mapOf("points" to "96.5,84 100,100 103.5,84")
        val svgTachViewBox = mapOf("viewBox" to "0 0 200 164")
        /**
         * A 12 × 12 size over a 14 × 14 viewBox scales by 12 / 14 ≈ 0.86.
         */
        val svgTelltale = mapOf("height" to "12", "viewBox" to "0 0 14 14", "width" to "12")
        /**
         * The bar spans x 5.6 to 12.2 and y 7.6 to 10.6 inside the 14-unit box.
         */
        val svgTelltaleFill = mapOf("height" to "3", "rx" to "1", "width" to "6.6", "x" to "5.6", "y" to "7.6")
        val svgTelltaleText = mapOf("x" to "7", "y" to "7.3")
        val svgTelltaleViewBox = mapOf("viewBox" to "0 0 14 14")
    }

    object Gradients {
        /**
         * benchCellBg and gateCellBackground hold identical stops, and benchSelBg matches
         * gateCellPressedBackground. benchCockpit, benchControlsBackground and dashBackground are
         * also the same. They are separate objects, so an edit to one does not carry over to the
         * others.
         */
        val benchCellBg: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0x3D4647), 0.0), DTStop(DTColor(0x293031), 1.0)))
        val benchCockpit: DTGradient = DTGradient.Linear(155.0, listOf(DTStop(DTColor(0x29332E), 0.0), DTStop(DTColor(0x1A211E), 1.0)))
        val benchSelBg: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0xE6D7BF), 0.0), DTStop(DTColor(0xB1A996), 1.0)))
        val benchControlsBackground: DTGradient = DTGradient.Linear(155.0, listOf(DTStop(DTColor(0x29332E), 0.0), DTStop(DTColor(0x1A211E), 1.0)))
        val dashBackground: DTGradient = DTGradient.Linear(155.0, listOf(DTStop(DTColor(0x29332E), 0.0), DTStop(DTColor(0x1A211E), 1.0)))
        val gateCellBackground: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0x3D4647), 0.0), DTStop(DTColor(0x293031), 1.0)))
        val gateCellPressedBackground: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0xE6D7BF), 0.0), DTStop(DTColor(0xB1A996), 1.0)))
        /**
         * The three stops sit at 0.0, 0.55 and 1.0, running from the lightest colour to the
         * darkest.
         */
        val hgateKnobFaceBackground: DTGradient = DTGradient.Radial(0.36, 0.3, listOf(DTStop(DTColor(0xEFE4D1), 0.0), DTStop(DTColor(0xC9BDA5), 0.55), DTStop(DTColor(0x9B917C), 1.0)))
        /**
         * Two stops at 0.5 with different colours produce a hard split at the midpoint with no
         * blend: the first half is 0xF1F0EB and the second half is 0x17171C.
         */
        val htmlHasBenchBackground: DTGradient = DTGradient.Linear(180.0, listOf(DTStop(DTColor(0xF1F0EB), 0.0), DTStop(DTColor(0xF1F0EB), 0.5), DTStop(DTColor(0x17171C), 0.5), DTStop(DTColor(0x17171C), 1.0)))
        /**
         * The band peaks at 0.50 with second argument 66 (about 26% of 255) and fades to
         * DTColor(0x0, 0) at 0.30 and 0.70. Outside those stops the end colours hold.
         */
        val modeWipeBackground: DTGradient = DTGradient.Linear(100.0, listOf(DTStop(DTColor(0x0, 0), 0.30), DTStop(DTColor(0xFFFFFF, 66), 0.50), DTStop(DTColor(0x0, 0), 0.70)))
        /**
         * The middle stop at 0.45 is the lightest of the three, with darker colours at both ends.
         */
        val pedalFaceBackground: DTGradient = DTGradient.Linear(100.0, listOf(DTStop(DTColor(0x9DA6A4), 0.0), DTStop(DTColor(0xCBD0C9), 0.45), DTStop(DTColor(0x9BA5A1), 1.0)))
    }

    object Icons {
        /**
         * Icons are named by string, so a misspelt name is not caught at compile time. "Check"
         * appears in four tokens, at 16.0 or 18.0.
         */
        val iconBenchSettingsHintChevronRight = DTIcon("ChevronRight", 16.0, 2.0)
        val iconBenchSettingsLabelSlidersHorizontal = DTIcon("SlidersHorizontal", 18.0, 2.0)
        val iconClutchModeOptionsCheck = DTIcon("Check", 16.0, 2.0)
        val iconConfigAdPlay = DTIcon("Play", 10.0, 2.0)
        val iconEngineSimulatorCheck = DTIcon("Check", 18.0, 2.0)
        val iconExhaustOptionsCheck = DTIcon("Check", 16.0, 2.0)
        /**
         * The only icon whose third argument differs from 2.0: 2.3 here.
         */
        val iconIgnitionFacePower = DTIcon("Power", 16.0, 2.3)
        val iconStageCloseX = DTIcon("X", 18.0, 2.0)
        val iconStageSeeScanEye = DTIcon("ScanEye", 18.0, 2.0)
        val iconStageSlowSnail = DTIcon("Snail", 18.0, 2.0)
        val iconStudioExpandMaximize2 = DTIcon("Maximize2", 18.0, 2.0)
        val iconTransmissionOptionsCheck = DTIcon("Check", 16.0, 2.0)
    }

    object Motion {
        /**
         * Base is null. Under reduced motion the value is 0.00001, a positive number just above
         * zero rather than 0.0.
         */
        val allAnimationDuration: DTResponsive<Double?> = DTResponsive(base = null, variants = listOf(DTVariant(media = DTMedia(reducedMotion = true), value = 0.00001)))
        /**
         * A null base and an empty-list variant are different values: the reader can tell "no
         * value given" apart from "explicitly no animations" when reduced motion is on.
         */
        val benchAllAnimation: DTResponsive<List<DTAnimation>?> = DTResponsive(base = null, variants = listOf(DTVariant(media = DTMedia(reducedMotion = true), value = emptyList<DTAnimation>())))
        val benchAllTransition: DTResponsive<List<DTTransition>?> = DTResponsive(base = null, variants = listOf(DTVariant(media = DTMedia(reducedMotion = true), value = emptyList<DTTransition>())))
        /**
         * The animation is referred to by the name "knob-hint". The easing (0.0, 0.0, 0.58, 1.0)
         * gives the same curve as CSS ease-out.
         */
        val knobHintKnobTurnAnimation = listOf(DTAnimation("knob-hint", 0.6, 0.0, DTEasing(0.0, 0.0, 0.58, 1.0), false))
        /**
         * Normally animates "filter" and "scale" for 0.07 with the ease-out curve. Under reduced
         * motion the variant is an empty list, so no transition is listed.
         */
        val pressableTransition: DTResponsive<List<DTTransition>> = DTResponsive(base = listOf(DTTransition("filter", 0.07, 0.0, DTEasing(0.0, 0.0, 0.58, 1.0)), DTTransition("scale", 0.07, 0.0, DTEasing(0.0, 0.0, 0.58, 1.0))), variants = listOf(DTVariant(media = DTMedia(reducedMotion = true), value = emptyList<DTTransition>())))
        /**
         * The points (0.25, 0.1, 0.25, 1.0) give the same curve as CSS ease, at 0.3 for both
         * background and color.
         */
        val bodyTransition = listOf(DTTransition("background", 0.3, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)), DTTransition("color", 0.3, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)))
        /**
         * Colour, background and border colour all share the same 0.12 timing and ease curve.
         */
        val gateCellTransition = listOf(DTTransition("color", 0.12, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)), DTTransition("background", 0.12, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)), DTTransition("border-color", 0.12, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)))
        /**
         * An empty list, in contrast to hgateKnobTransition's single 0.09 transform entry.
         */
        val hgateKnobDraggingTransition = emptyList<DTTransition>()
        val hgateKnobTransition = listOf(DTTransition("transform", 0.09, 0.0, DTEasing(0.0, 0.0, 0.58, 1.0)))
        val hgateKnobFaceTransition = listOf(DTTransition("transform", 0.09, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)), DTTransition("box-shadow", 0.09, 0.0, DTEasing(0.25, 0.1, 0.25, 1.0)))
        val inlineBenchClusterG10Transition = emptyList<DTTransition>()
        /**
         * The easing (0.0, 0.0, 1.0, 1.0) is a straight line, so the pedal and tach needle
         * transforms progress linearly over 0.05 and 0.08.
         */
        val pedalFaceTransition = listOf(DTTransition("transform", 0.05, 0.0, DTEasing(0.0, 0.0, 1.0, 1.0)))
        val tachNeedleTransition = listOf(DTTransition("transform", 0.08, 0.0, DTEasing(0.0, 0.0, 1.0, 1.0)))
    }
}
