package io.elvero.enginesimulator.design

/**
 * DT has no members of its own. Its tokens are reached through the nested objects, for example
 * DT.Typography.benchText, without any DT instance.
 */
class DT {

    /**
     * Most line heights are the font size times a ratio. For example, 14 x 1.4 = 19.6 (body), 12 x
     * 1.4 = 16.8 (label), 11 x 1.4 = 15.4 (hint) and 15 x 1.5 = 22.5 (strong).
     */
    object Typography {
        private const val bodyLineHeight: Double = 19.6
        private const val smallLineHeight: Double = 16.0
        private const val hintLineHeight: Double = 15.4
        private const val labelLineHeight: Double = 16.8
        private const val h3LineHeight: Double = 18.0
        private const val portalLineHeight: Double = 24.0
        /**
         * The gear, slot and caption heights equal their font sizes (14, 12 and 10), so those
         * styles sit at a 1.0 ratio with no extra leading.
         */
        private const val gearLineHeight: Double = 14.0
        private const val strongLineHeight: Double = 22.5
        private const val slotLineHeight: Double = 12.0
        private const val captionLineHeight: Double = 10.0
        /**
         * These aliases share a value with the constant they name. Changing portalLineHeight also
         * changes engineOptionCodeText and telltaleTextText. Changing smallLineHeight also moves
         * every style built on cueLineHeight.
         */
        private const val codeLineHeight: Double = portalLineHeight
        private const val cueLineHeight: Double = smallLineHeight
        private const val prefixLineHeight: Double = gearLineHeight
        private const val spanLineHeight: Double = h3LineHeight
        private const val seeLineHeight: Double = labelLineHeight
        /**
         * seeLineHeight and resetLineHeight both track labelLineHeight, so editing the label value
         * shifts the stage, chip and reset styles together.
         */
        private const val resetLineHeight: Double = labelLineHeight

        val engineTuningNoteText = DTTypography(fontSize = 13.0, fontWeight = 400, lineHeight = h3LineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        /**
         * The literal 18.2 is 13 x 1.4. It is kept inline because no shared constant holds that
         * value.
         */
        val engineTuningResetText = DTTypography(fontSize = 13.0, fontWeight = 600, lineHeight = 18.2, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)

        val pedalLabelText = DTTypography(fontSize = 12.0, fontWeight = 400, lineHeight = cueLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val pedalValueText = DTTypography(fontSize = 12.0, fontWeight = 400, lineHeight = slotLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED)
        val soundToggleSpanText = DTTypography(fontSize = 12.0, fontWeight = 700, lineHeight = spanLineHeight, letterSpacing = -0.16, fontDesign = DTFontDesign.SYSTEM)
        val soundToggleStrongText = DTTypography(fontSize = 15.0, fontWeight = 700, lineHeight = strongLineHeight, letterSpacing = -0.16, fontDesign = DTFontDesign.SYSTEM)
        /**
         * Letter spacing often scales with font size. Here -0.28 is 14 x -0.02, which matches
         * knobNameText (10 x -0.02 = -0.2) and engineOptionsStrongText (15 x -0.02 = -0.3).
         */
        val hgateKnobTextText = DTTypography(fontSize = 14.0, fontWeight = 700, lineHeight = prefixLineHeight, letterSpacing = -0.28, fontDesign = DTFontDesign.MONOSPACED)
        val gateCellText = DTTypography(fontSize = 15.0, fontWeight = 600, lineHeight = 15.0, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED)
        val gateCellPaddleText = DTTypography(fontSize = 22.0, fontWeight = 600, lineHeight = 22.0, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED)
        val hgateSlotText = DTTypography(fontSize = 12.0, fontWeight = 600, lineHeight = slotLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED)
        val gearHeadText = DTTypography(fontSize = 12.0, fontWeight = 400, lineHeight = cueLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val gearGateAutoGearCueText = DTTypography(fontSize = 12.0, fontWeight = 600, lineHeight = cueLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val gearCueToneWarnText = DTTypography(fontSize = 12.0, fontWeight = 600, lineHeight = cueLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val gearCueText = DTTypography(fontSize = 12.0, fontWeight = 400, lineHeight = cueLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val benchText = DTTypography(fontSize = 14.0, fontWeight = 400, lineHeight = bodyLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val engineOptionsStrongText = DTTypography(fontSize = 15.0, fontWeight = 700, lineHeight = strongLineHeight, letterSpacing = -0.3, fontDesign = DTFontDesign.SYSTEM)
        /**
         * The literal 16.2 is 12 x 1.35, a ratio that no other style uses.
         */
        val engineOptionsSmallText = DTTypography(fontSize = 12.0, fontWeight = 400, lineHeight = 16.2, letterSpacing = -0.16, fontDesign = DTFontDesign.SYSTEM)
        val benchAudioStatusText = DTTypography(fontSize = 12.0, fontWeight = 400, lineHeight = smallLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val benchSettingsLabelText = DTTypography(fontSize = 12.0, fontWeight = 600, lineHeight = labelLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val benchSettingsHintText = DTTypography(fontSize = 11.0, fontWeight = 400, lineHeight = hintLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val contextCockpitText = DTTypography(fontSize = 14.0, fontWeight = 400, lineHeight = bodyLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val contextPortalText = DTTypography(fontSize = 16.0, fontWeight = 400, lineHeight = portalLineHeight, letterSpacing = -0.16, fontDesign = DTFontDesign.SYSTEM)
        /**
         * -0.42 is 14 x -0.03, and gearPrefixText uses the same pair. Keep the two in step if
         * either changes.
         */
        val dashGearText = DTTypography(fontSize = 14.0, fontWeight = 600, lineHeight = gearLineHeight, letterSpacing = -0.42, fontDesign = DTFontDesign.MONOSPACED)
        val dashTempEndText = DTTypography(fontSize = 9.0, fontWeight = 600, lineHeight = 9.0, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED)
        /**
         * The literal 19.5 is 13 x 1.5, the same ratio as the strong and portal heights.
         */
        val configHelpText = DTTypography(fontSize = 13.0, fontWeight = 400, lineHeight = 19.5, letterSpacing = -0.16, fontDesign = DTFontDesign.SYSTEM)
        val configAdText = DTTypography(fontSize = 12.0, fontWeight = 600, lineHeight = labelLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val customDriveRowTitleText = DTTypography(fontSize = 13.0, fontWeight = 600, lineHeight = h3LineHeight, letterSpacing = -0.16, fontDesign = DTFontDesign.SYSTEM)
        /**
         * The literal 15.6 is 13 x 1.2.
         */
        val customDriveOptionsButtonText = DTTypography(fontSize = 13.0, fontWeight = 600, lineHeight = 15.6, letterSpacing = -0.16, fontDesign = DTFontDesign.SYSTEM)
        val configPassText = DTTypography(fontSize = 12.0, fontWeight = 600, lineHeight = labelLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val configSectionH3Text = DTTypography(fontSize = 14.0, fontWeight = 700, lineHeight = 21.0, letterSpacing = -0.16, fontDesign = DTFontDesign.SYSTEM)
        val configSectionH3SmallText = DTTypography(fontSize = 12.0, fontWeight = 500, lineHeight = h3LineHeight, letterSpacing = -0.16, fontDesign = DTFontDesign.SYSTEM)
        val knobNameText = DTTypography(fontSize = 10.0, fontWeight = 700, lineHeight = captionLineHeight, letterSpacing = -0.2, fontDesign = DTFontDesign.SYSTEM)
        val ignitionCaptionText = DTTypography(fontSize = 10.0, fontWeight = 600, lineHeight = captionLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val gearPrefixText = DTTypography(fontSize = 14.0, fontWeight = 600, lineHeight = prefixLineHeight, letterSpacing = -0.42, fontDesign = DTFontDesign.MONOSPACED)
        val studioViewChipText = DTTypography(fontSize = 12.0, fontWeight = 600, lineHeight = resetLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val studioReverseBadgeText = DTTypography(fontSize = 11.0, fontWeight = 700, lineHeight = hintLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val stageFullTitleText = DTTypography(fontSize = 13.0, fontWeight = 600, lineHeight = spanLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val stageSlowText = DTTypography(fontSize = 12.0, fontWeight = 600, lineHeight = seeLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        val stageSeeText = DTTypography(fontSize = 12.0, fontWeight = 600, lineHeight = seeLineHeight, letterSpacing = -0.14, fontDesign = DTFontDesign.SYSTEM)
        /**
         * The dial and readout styles are the only ones with a null lineHeight. Of these, only the
         * digital readouts set useTabularNums to true; the dial numbers and unit labels leave it
         * false.
         */
        val tachNumText = DTTypography(fontSize = 15.17, fontWeight = 700, lineHeight = null, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED, usesContentStroke = false, useTabularNums = false)
        val tachDigitalUnitText = DTTypography(fontSize = 15.17, fontWeight = 600, lineHeight = null, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED, usesContentStroke = false, useTabularNums = false)
        val tachDigitalText = DTTypography(fontSize = 16.0, fontWeight = 700, lineHeight = null, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED, usesContentStroke = false, useTabularNums = true)
        val speedoNumText = DTTypography(fontSize = 15.17, fontWeight = 700, lineHeight = null, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED, usesContentStroke = false, useTabularNums = false)
        val speedoDigitalUnitText = DTTypography(fontSize = 15.17, fontWeight = 600, lineHeight = null, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED, usesContentStroke = false, useTabularNums = false)
        val speedoDigitalText = DTTypography(fontSize = 16.0, fontWeight = 700, lineHeight = null, letterSpacing = -0.14, fontDesign = DTFontDesign.MONOSPACED, usesContentStroke = false, useTabularNums = true)
        /**
         * -0.8 is 16 x -0.05, and telltaleTextText tightens further to 16 x -0.06 = -0.96 on the
         * same line height.
         */
        val engineOptionCodeText = DTTypography(fontSize = 16.0, fontWeight = 400, lineHeight = codeLineHeight, letterSpacing = -0.8, fontDesign = DTFontDesign.SYSTEM)
        val telltaleTextText = DTTypography(fontSize = 16.0, fontWeight = 400, lineHeight = codeLineHeight, letterSpacing = -0.96, fontDesign = DTFontDesign.SYSTEM)
        /**
         * This 10 pt style sits on the 16 pt small line height, a 1.6 ratio, which is looser than
         * any other style here.
         */
        val studioOrbitToolbarPText = DTTypography(
            fontSize = 10.0,
            fontWeight = 400,
            lineHeight = smallLineHeight,
            letterSpacing = -0.14,
            fontDesign = DTFontDesign.SYSTEM,
        )
        val studioResetText = DTTypography(
            fontSize = 12.0,
            fontWeight = 600,
            lineHeight = resetLineHeight,
            letterSpacing = -0.14,
            fontDesign = DTFontDesign.SYSTEM,
        )
    }

    /** Z-index values (dimensionless). */
    object ZIndex {
        val benchInspectingEngineStageZIndex: Double = 40.0
        val studioOrbitHostFocusVisibleNotPointerFocusAfterZIndex: Double = 1.0
    }
}
