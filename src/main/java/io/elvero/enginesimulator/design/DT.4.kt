/*
 * Holds the design system's size tokens as read-only properties of the nested singleton DT.Sizes,
 * one property per token, each named for the element and the measure it sets. Most tokens are
 * plain Double values, and every one of those is 0.0 in this file. Seven are typed
 * DTResponsive<Double>, for values that change with screen width. Every property is private, so
 * only code inside Sizes can read it, and no code here reads or combines them. As with any Kotlin
 * object, the properties are initialized in declaration order when Sizes is first accessed.
 */
package io.elvero.enginesimulator.design

/**
 * DT only namespaces token groups and holds no state of its own; here its one member is Sizes,
 * reached as DT.Sizes.
 */
object DT {
    /**
     * Size and dimension values of the design tokens.
     * Values that change with the screen width are held as [DTResponsive].
     */
    @Suppress("unused")
    object Sizes {
        /**
         * The plain tokens carry no unit in their type. Any caller that turns them into layout
         * values has to apply the unit itself, and the 0.0 values give the same result in any
         * unit.
         */
        private val stageSlowBorderWidth: Double = 0.0
        private val stageSlowPaddingBottom: Double = 0.0
        private val stageSlowPaddingTop: Double = 0.0
        /**
         * The four margin tokens for one element follow the Top, Right, Bottom, Left naming. A
         * horizontal total is left plus right, which is 0.0 + 0.0 = 0.0 here.
         */
        private val studioOrbitToolbarPMarginBottom: Double = 0.0
        private val studioOrbitToolbarPMarginLeft: Double = 0.0
        private val studioOrbitToolbarPMarginRight: Double = 0.0
        private val studioOrbitToolbarPMarginTop: Double = 0.0
        private val studioOrbitToolbarPMinWidth: Double = 0.0
        /**
         * Border width tokens stand apart from padding tokens, so changing one does not move the
         * other.
         */
        private val studioResetBorderWidth: Double = 0.0
        private val studioViewChipBorderWidth: Double = 0.0
        private val studioViewChipPaddingBottom: Double = 0.0
        private val studioViewChipPaddingTop: Double = 0.0
        private val studioViewMenuRight: Double = 0.0
        private val travelPedalMinWidth: Double = 0.0
        /**
         * The outline offset and outline width are separate values, so each can change without the
         * other.
         */
        private val benchFocusVisibleOutlineOffset: Double = 0.0
        private val benchFocusVisibleOutlineWidth: Double = 0.0
        /**
         * This is the first of the DTResponsive tokens. Its type differs from the plain Double
         * fields, so code that reads it must handle the responsive wrapper rather than a number.
         */
        private val benchMarginBottom: DTResponsive<Double> = TODO()
        private val benchMarginTop: DTResponsive<Double> = TODO()
        private val benchMaxWidth: DTResponsive<Double> = TODO()
        /**
         * The pedal track height is a plain Double even though benchPedalH below is responsive, so
         * these two sizes are not tied together.
         */
        private val benchPedalTrackHeight: Double = 0.0
        private val benchPedalTrackMinWidth: Double = 0.0
        /**
         * The column gap and the gutter are declared as two responsive tokens, so they can differ
         * at the same screen width.
         */
        private val benchColGap: DTResponsive<Double> = TODO()
        private val benchGutter: DTResponsive<Double> = TODO()
        private val benchInspectChipGap: Double = 0.0
        private val benchInspectTitleBottom: Double = 0.0
        private val benchInspectTitleHeight: Double = 0.0
        private val benchInspectToolbarBottom: Double = 0.0
        /**
         * Some names end in a short suffix such as H or W and sit beside longer names. Each one is
         * still its own token, with no link to the similarly named fields.
         */
        private val benchPedalH: DTResponsive<Double> = TODO()
        private val benchTachW: Double = 0.0
        /**
         * The bench config and bench controls groups each spell out their padding sides one by
         * one. A change to one side leaves the other three as they are.
         */
        private val benchAudioStatusMarginTop: Double = 0.0
        private val benchConfigSheetBenchConfigNav: Double = 0.0
        private val benchConfigTabsLabelMinHeight: Double = 0.0
        private val benchConfigTabsPaddingBottom: Double = 0.0
        private val benchConfigTabsPaddingTop: Double = 0.0
        /**
         * This top border width is kept apart from the border widths of other elements, so a
         * change here affects only this token.
         */
        private val benchControlsBorderTopWidth: Double = 0.0
        private val benchControlsGap: Double = 0.0
        private val benchControlsPaddingBottom: Double = 0.0
        private val benchControlsPaddingLeft: Double = 0.0
        private val benchControlsPaddingRight: Double = 0.0
        private val benchControlsPaddingTop: Double = 0.0
        /**
         * Only left and right padding are declared for the bench menu. There are no top or bottom
         * tokens in this group.
         */
        private val benchMenuPaddingLeft: Double = 0.0
        private val benchMenuPaddingRight: Double = 0.0
        /**
         * The settings group sets its gap, its label gap and its minimum height apart from its
         * padding, so spacing between children is tuned on its own.
         */
        private val benchSettingsBorderTopWidth: Double = 0.0
        private val benchSettingsGap: Double = 0.0
        private val benchSettingsLabelGap: Double = 0.0
        private val benchSettingsMinHeight: Double = 0.0
        private val benchSettingsPaddingBottom: Double = 0.0
        private val benchSettingsPaddingLeft: Double = 0.0
        private val benchSettingsPaddingRight: Double = 0.0
        private val benchSettingsPaddingTop: Double = 0.0
        /**
         * The config group names are taken as they stand from the element they size, including the
         * H3 suffix below.
         */
        private val configAdGap: Double = 0.0
        private val configHelpMarginBottom: Double = 0.0
        private val configScrollPaddingBottom: Double = 0.0
        private val configScrollPaddingLeft: Double = 0.0
        private val configScrollPaddingRight: Double = 0.0
        private val configScrollPaddingTop: Double = 0.0
        private val configSectionH3MarginBottom: Double = 0.0
        private val configSectionMarginBottom: Double = 0.0
        private val configSectionSoundBorderWidth: Double = 0.0
        /**
         * The custom drive option button has the full set of border, minimum height and four
         * padding tokens. With all of them 0.0, its size comes only from its content.
         */
        private val customDriveOptionsButtonBorderWidth: Double = 0.0
        private val customDriveOptionsButtonMinHeight: Double = 0.0
        private val customDriveOptionsButtonPaddingBottom: Double = 0.0
        private val customDriveOptionsButtonPaddingLeft: Double = 0.0
        private val customDriveOptionsButtonPaddingRight: Double = 0.0
        private val customDriveOptionsButtonPaddingTop: Double = 0.0
        private val customDriveOptionsGap: Double = 0.0
        private val customDriveRowMarginTop: Double = 0.0
        private val customDriveRowTitleMarginBottom: Double = 0.0
        private val customDriveStatusMarginTop: Double = 0.0
        /**
         * The dash console group has gap, margin and padding tokens, and its height is held
         * further down as dashConsoleH.
         */
        private val dashConsoleGap: Double = 0.0
        private val dashConsoleMarginTop: Double = 0.0
        private val dashConsolePaddingBottom: Double = 0.0
        private val dashConsolePaddingLeft: Double = 0.0
        private val dashConsolePaddingRight: Double = 0.0
        private val dashConsolePaddingTop: Double = 0.0
        private val dashLampsGap: Double = 0.0
        /**
         * dashLedsColumnGap is the only responsive token outside the bench group, so it is the
         * only dash size that can change with screen width.
         */
        private val dashLedsColumnGap: DTResponsive<Double> = TODO()
        private val dashLedsHeight: Double = 0.0
        private val dashLedsMarginBottom: Double = 0.0
        private val dashMidBorderWidth: Double = 0.0
        private val dashMidPaddingBottom: Double = 0.0
        private val dashMidPaddingLeft: Double = 0.0
        private val dashMidPaddingRight: Double = 0.0
        private val dashMidPaddingTop: Double = 0.0
        /**
         * Dash padding is given for left, right and top only. No dashPaddingBottom is declared.
         */
        private val dashPaddingLeft: Double = 0.0
        private val dashPaddingRight: Double = 0.0
        private val dashPaddingTop: Double = 0.0
        private val dashRowDashMidWidth: Double = 0.0
        private val dashRowGap: Double = 0.0
        /**
         * Each part of the temperature gauge (the needle, the tick and the track) gets its own
         * width and height pair.
         */
        private val dashTempGap: Double = 0.0
        private val dashTempHeight: Double = 0.0
        private val dashTempNeedleHeight: Double = 0.0
        private val dashTempNeedleWidth: Double = 0.0
        private val dashTempTickHeight: Double = 0.0
        private val dashTempTickWidth: Double = 0.0
        private val dashTempTrackHeight: Double = 0.0
        private val dashTempTrackWidth: Double = 0.0
        /**
         * These short dash tokens are separate from the longer-named dash fields above, so
         * dashMidW and dashRowDashMidWidth can hold different values.
         */
        private val dashConsoleH: Double = 0.0
        private val dashDialW: Double = 0.0
        private val dashGear: Double = 0.0
        private val dashMidW: Double = 0.0
        /**
         * The engine option tokens cover the code label's minimum width, the button box model and
         * the gap between buttons.
         */
        private val engineOptionCodeMinWidth: Double = 0.0
        private val engineOptionsButtonBorderWidth: Double = 0.0
        private val engineOptionsButtonGap: Double = 0.0
        private val engineOptionsButtonMinHeight: Double = 0.0
        private val engineOptionsButtonPaddingBottom: Double = 0.0
        private val engineOptionsButtonPaddingLeft: Double = 0.0
        private val engineOptionsButtonPaddingRight: Double = 0.0
        private val engineOptionsButtonPaddingTop: Double = 0.0
        /**
         * The Nth2 part of this name is kept as it stands. The token is still a plain gap value
         * like engineOptionsGap, which sits next to it.
         */
        private val engineOptionsButtonSpanNth2Gap: Double = 0.0
        private val engineOptionsGap: Double = 0.0
        private val engineTuningNoteMarginTop: Double = 0.0
        /**
         * Reset button sizes under engine tuning are separate from the studio reset tokens further
         * down.
         */
        private val engineTuningResetBorderWidth: Double = 0.0
        private val engineTuningResetMarginTop: Double = 0.0
        private val engineTuningResetMinHeight: Double = 0.0
        /**
         * The gate cell, gear grid and gear head each have their own gap and height tokens, so
         * none of these layouts share values.
         */
        private val gateCellBorderWidth: Double = 0.0
        private val gateCellMinHeight: Double = 0.0
        private val gearGridGap: Double = 0.0
        private val gearGridHeight: Double = 0.0
        private val gearHeadGap: Double = 0.0
        private val gearHeadMarginBottom: Double = 0.0
        private val gearHeadMinHeight: Double = 0.0
        private val gearPrefixMarginRight: Double = 0.0
        private val hgateHeight: Double = 0.0
        /**
         * The four Before inset tokens give the knob's inset on each side. With all four at 0.0,
         * the inset area matches the knob's own width and height.
         */
        private val hgateKnobBeforeInsetBottom: Double = 0.0
        private val hgateKnobBeforeInsetLeft: Double = 0.0
        private val hgateKnobBeforeInsetRight: Double = 0.0
        private val hgateKnobBeforeInsetTop: Double = 0.0
        private val hgateKnobHeight: Double = 0.0
        private val hgateKnobWidth: Double = 0.0
        /**
         * The knob face has its own width, height and border, declared apart from the knob around
         * it.
         */
        private val hgateKnobFaceBorderWidth: Double = 0.0
        private val hgateKnobFaceHeight: Double = 0.0
        private val hgateKnobFaceWidth: Double = 0.0
        /**
         * Horizontal and vertical rails are sized apart, and the vertical rail also has a Before
         * width and height.
         */
        private val hgateRailHHeight: Double = 0.0
        private val hgateRailVBeforeHeight: Double = 0.0
        private val hgateRailVBeforeWidth: Double = 0.0
        private val hgateRailVWidth: Double = 0.0
        private val hgateSlotHeight: Double = 0.0
        private val hgateSlotWidth: Double = 0.0
        /**
         * The ignition face, the ignition itself and its wrap gap are three separate levels of
         * size.
         */
        private val ignitionFaceBorderWidth: Double = 0.0
        private val ignitionFaceHeight: Double = 0.0
        private val ignitionFaceWidth: Double = 0.0
        private val ignitionHeight: Double = 0.0
        private val ignitionWidth: Double = 0.0
        private val ignitionWrapGap: Double = 0.0
        /**
         * The Div2 part of this name is kept as it stands. The token holds one gap value.
         */
        private val inlineEngineViewportDiv2Gap: Double = 0.0
        /**
         * The knob group pairs its minimum sizes with a separate width and height for its svg.
         */
        private val knobGap: Double = 0.0
        private val knobMinHeight: Double = 0.0
        private val knobMinWidth: Double = 0.0
        private val knobPaddingRight: Double = 0.0
        private val knobSvgHeight: Double = 0.0
        private val knobSvgWidth: Double = 0.0
        /**
         * There are two LED heights, a plain one and an Fx one, and nothing here ties them
         * together.
         */
        private val ledHeight: Double = 0.0
        private val ledFxHeight: Double = 0.0
        /**
         * The pedal group has the most tokens of any element. Each of its parts (bite, depth,
         * face, hint, label and value) sizes its own position or extent.
         */
        private val pedalBankGap: Double = 0.0
        private val pedalBiteRight: Double = 0.0
        private val pedalBiteWidth: Double = 0.0
        private val pedalDepthBottom: Double = 0.0
        private val pedalDepthRight: Double = 0.0
        private val pedalDepthWidth: Double = 0.0
        private val pedalFaceBorderWidth: Double = 0.0
        private val pedalFaceIHeight: Double = 0.0
        /**
         * The pedal face has both inset and padding tokens for all four sides. The inset places
         * the face and the padding spaces its content, and all eight values are 0.0 here.
         */
        private val pedalFaceInsetBottom: Double = 0.0
        private val pedalFaceInsetLeft: Double = 0.0
        private val pedalFaceInsetRight: Double = 0.0
        private val pedalFaceInsetTop: Double = 0.0
        private val pedalFacePaddingBottom: Double = 0.0
        private val pedalFacePaddingLeft: Double = 0.0
        private val pedalFacePaddingRight: Double = 0.0
        private val pedalFacePaddingTop: Double = 0.0
        private val pedalHintHeight: Double = 0.0
        private val pedalHintWidth: Double = 0.0
        private val pedalLabelMarginBottom: Double = 0.0
        private val pedalLabelMinHeight: Double = 0.0
        private val pedalValueBottom: Double = 0.0
        /**
         * The sound toggle uses the same set as the option buttons: border width, gap, minimum
         * height and four paddings.
         */
        private val soundToggleBorderWidth: Double = 0.0
        private val soundToggleGap: Double = 0.0
        private val soundToggleMinHeight: Double = 0.0
        private val soundTogglePaddingBottom: Double = 0.0
        private val soundTogglePaddingLeft: Double = 0.0
        private val soundTogglePaddingRight: Double = 0.0
        private val soundTogglePaddingTop: Double = 0.0
        /**
         * The full stage title has padding tokens for all four sides and nothing else.
         */
        private val stageFullTitlePaddingBottom: Double = 0.0
        private val stageFullTitlePaddingLeft: Double = 0.0
        private val stageFullTitlePaddingRight: Double = 0.0
        private val stageFullTitlePaddingTop: Double = 0.0
        /**
         * The See and Slow stage controls share one pattern of gap, height, minimum height, left
         * and right padding, and svg size. Their values are still declared separately.
         */
        private val stageSeeGap: Double = 0.0
        private val stageSeeHeight: Double = 0.0
        private val stageSeeMinHeight: Double = 0.0
        private val stageSeePaddingLeft: Double = 0.0
        private val stageSeePaddingRight: Double = 0.0
        private val stageSeeSvgHeight: Double = 0.0
        private val stageSeeSvgWidth: Double = 0.0
        private val stageSlowGap: Double = 0.0
        private val stageSlowHeight: Double = 0.0
        private val stageSlowMinHeight: Double = 0.0
        private val stageSlowPaddingLeft: Double = 0.0
        private val stageSlowPaddingRight: Double = 0.0
        private val stageSlowSvgHeight: Double = 0.0
        private val stageSlowSvgWidth: Double = 0.0
        /**
         * The reverse badge has padding only, one token per side.
         */
        private val studioReverseBadgePaddingBottom: Double = 0.0
        private val studioReverseBadgePaddingLeft: Double = 0.0
        private val studioReverseBadgePaddingRight: Double = 0.0
        private val studioReverseBadgePaddingTop: Double = 0.0
        /**
         * The long FocusVisibleNotPointerFocusAfter names are kept whole. They give a border width
         * and four insets for that focus state of the orbit host.
         */
        private val studioOrbitHostFocusVisibleNotPointerFocusAfterBorderWidth: Double = 0.0
        private val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetBottom: Double = 0.0
        private val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetLeft: Double = 0.0
        private val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetRight: Double = 0.0
        private val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetTop: Double = 0.0
        private val studioOrbitHostPaddingBottom: Double = 0.0
        /**
         * The orbit toolbar has bottom, left and right offset tokens, while its margin tokens near
         * the top of Sizes give all four sides.
         */
        private val studioOrbitToolbarBottom: Double = 0.0
        private val studioOrbitToolbarGap: Double = 0.0
        private val studioOrbitToolbarLeft: Double = 0.0
        private val studioOrbitToolbarRight: Double = 0.0
        /**
         * Studio reset sets an exact width and height next to minimum ones, along with a separate
         * svg size.
         */
        private val studioResetHeight: Double = 0.0
        private val studioResetMinHeight: Double = 0.0
        private val studioResetMinWidth: Double = 0.0
        private val studioResetSvgHeight: Double = 0.0
        private val studioResetSvgWidth: Double = 0.0
        private val studioResetWidth: Double = 0.0
        /**
         * The studio tools gap and the view menu gap are separate, so the two rows can be spaced
         * differently.
         */
        private val studioToolsGap: Double = 0.0
        private val studioViewChipHeight: Double = 0.0
        private val studioViewChipMinWidth: Double = 0.0
        private val studioViewChipPaddingLeft: Double = 0.0
        private val studioViewChipPaddingRight: Double = 0.0
        private val studioViewMenuGap: Double = 0.0
        /**
         * These two insets apply only to the throttle pedal face, next to the general
         * pedalFaceInset tokens.
         */
        private val travelPedalThrottlePedalFaceInsetLeft: Double = 0.0
        private val travelPedalThrottlePedalFaceInsetRight: Double = 0.0
    }
}
