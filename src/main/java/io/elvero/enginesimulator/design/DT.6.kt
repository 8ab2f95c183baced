/*
 * Gathers the fixed pixel measurements for the bench screen, config panel, dash console and custom
 * drive controls into one nested singleton, read as DT.Sizes.name. Most entries are plain Double
 * literals, and seven are DTResponsive values that carry one number for each variant: lose,
 * augeSip, augeGhost and mergedDefault. Nothing here is computed or mutated, so editing a number
 * changes only what readers of that field receive.
 */
package io.elvero.enginesimulator.design

/**
 * As a Kotlin object, DT and its nested Sizes are created once on first access and shared by every
 * reader.
 */
object DT {

    // Layout sizes in px; DTResponsive entries vary per layout variant.
    object Sizes {
        /**
         * mergedDefault matches augeSip (920) here, while benchGutter and benchColGap give
         * mergedDefault the augeGhost value, so the variants do not all line up the same way.
         */
        val benchMaxWidth = DTResponsive(
            lose = 640.0,
            augeSip = 920.0,
            augeGhost = 1160.0,
            mergedDefault = 920.0,
        )

        /**
         * The gutter grows 52, 72, 84 across lose, augeSip and augeGhost, in step with benchColGap
         * growing 34, 48, 58.
         */
        val benchGutter = DTResponsive(
            lose = 52.0,
            augeSip = 72.0,
            augeGhost = 84.0,
            mergedDefault = 84.0,
        )

        /**
         * All four variants hold 480, so this entry is responsive only in form, and a height for
         * one variant needs only that one argument changed.
         */
        val benchPedalH = DTResponsive(
            lose = 480.0,
            augeSip = 480.0,
            augeGhost = 480.0,
            mergedDefault = 480.0,
        )

        /**
         * The track is 34 high with a 360 minimum width, the same 360 used by
         * benchSettingsValueMinWidth.
         */
        val benchPedalTrackHeight = 34.0

        val benchPedalTrackMinWidth = 360.0

        /**
         * lose is null here and in benchMarginTop, unlike every other DTResponsive in Sizes, so
         * any reader of the lose slot gets a nullable value, while the other slots give 14 or 16.
         */
        val benchMarginBottom = DTResponsive(
            lose = null,
            augeSip = 14.0,
            augeGhost = 14.0,
            mergedDefault = 16.0,
        )

        /**
         * This entry mirrors benchMarginBottom value for value, so changing only one makes the top
         * and bottom margins differ.
         */
        val benchMarginTop = DTResponsive(
            lose = null,
            augeSip = 14.0,
            augeGhost = 14.0,
            mergedDefault = 16.0,
        )

        val benchPedalTrackBorderWidth = 4.0

        val benchSettingsValueMinWidth = 360.0

        val benchSettingsHintMinWidth = 120.0

        val benchAudioStatusMarginLeft = 12.0

        val benchAudioStatusMarginRight = 12.0

        val benchAudioStatusMarginTop = 6.0

        val benchAudioStatusMarginBottom = 36.0

        val benchColGap = DTResponsive(
            lose = 34.0,
            augeSip = 48.0,
            augeGhost = 58.0,
            mergedDefault = 58.0,
        )

        val benchFocusVisibleOutlineOffset = 2.0
        val benchFocusVisibleOutlineWidth = 2.0

        val benchStudioOrbitHostFocusVisibleOutlineWidth = 2.0
        /**
         * This is zero, unlike the 2.0 focus-visible outline width above it, so this focus state
         * gets no outline width.
         */
        val benchStudioOrbitHostPointerFocusFocusOutlineWidth = 0.0

        val benchInspectingEngineStageInsetTop = 24.0
        val benchInspectingEngineStageInsetBottom = 24.0
        val benchInspectingEngineStageMinHeight = 720.0

        val benchInspectChipGap = 6.0
        val benchInspectTitleBottom = 12.0
        val benchInspectTitleHeight = 28.0
        val benchInspectToolbarBottom = 12.0

        val benchTachW = 240.0

        val benchClusterMinHeight = 320.0
        val benchConfigPanelMinHeight = 320.0
        val benchConfigSheetBenchConfigNav = 48.0
        val benchConfigTabsLabelMinHeight = 36.0
        val benchConfigTabsPaddingTop = 6.0
        val benchConfigTabsPaddingRight = 8.0
        val benchConfigTabsPaddingBottom = 6.0
        val benchConfigTabsPaddingLeft = 8.0

        val benchControlsBorderTopWidth = 1.0
        val benchControlsGap = 12.0
        val benchControlsPaddingTop = 12.0
        val benchControlsPaddingRight = 14.0
        val benchControlsPaddingBottom = 12.0
        val benchControlsPaddingLeft = 14.0

        val benchMenuPaddingTop = 8.0
        val benchMenuPaddingRight = 12.0
        val benchMenuPaddingLeft = 12.0

        val benchSettingsBorderTopWidth = 1.0
        val benchSettingsBorderWidth = 1.0
        val benchSettingsGap = 10.0
        val benchSettingsLabelGap = 6.0
        val benchSettingsMinHeight = 44.0
        /**
         * The settings padding is 14 on all four sides.
         */
        val benchSettingsPaddingTop = 14.0

        val benchSettingsPaddingRight = 14.0

        val benchSettingsPaddingBottom = 14.0

        val benchSettingsPaddingLeft = 14.0

        val bodyPaddingTop = 0.0

        val configSectionMarginTop = 16.0
        val configSectionMarginRight = 14.0
        val configSectionMarginLeft = 14.0
        val configSectionMarginBottom = 16.0

        val configSectionSoundBorderWidth = 1.0

        val dashConsoleMarginTop = 4.0

        val dashConsoleMarginBottom = 4.0

        val dashConsolePaddingTop = 8.0
        val dashConsolePaddingRight = 10.0
        val dashConsolePaddingBottom = 8.0
        val dashConsolePaddingLeft = 10.0

        val dashLampsGap = 6.0

        /**
         * Only lose differs here (3 against 4), and mergedDefault equals both augeSip and
         * augeGhost.
         */
        val dashLedsColumnGap = DTResponsive(
            lose = 3.0,
            augeSip = 4.0,
            augeGhost = 4.0,
            mergedDefault = 4.0,
        )

        val dashLedsHeight = 44.0
        val dashLedsMarginBottom = 6.0

        /**
         * Right, bottom and left are all zero, and no top inset is defined for this group.
         */
        val dashLedsFxInsetRight = 0.0
        val dashLedsFxInsetBottom = 0.0
        val dashLedsFxInsetLeft = 0.0

        val customDriveRowTitleMarginRight = 4.0

        val configScrollMinHeight = 0.0

        val configScrollPaddingTop = 16.0
        val configScrollPaddingRight = 16.0

        val configScrollPaddingBottom = 16.0

        val configScrollPaddingLeft = 16.0

        val configSectionH3MarginBottom = 10.0

        val configSectionH3MarginTop = 10.0

        val configSectionH3MarginRight = 4.0

        val configAdGap = 10.0

        val configSectionH3MarginLeft = 4.0

        val configHelpMarginRight = 6.0

        val configHelpMarginTop = 4.0

        val configHelpMarginBottom = 4.0
        val configHelpMarginLeft = 6.0

        val customDriveRowTitleMarginLeft = 4.0

        val dashConsoleGap = 2.0

        val customDriveStatusMarginTop = 6.0

        val customDriveRowMarginTop = 10.0

        val customDriveOptionsGap = 6.0
        val customDriveOptionsButtonBorderWidth = 1.0
        val customDriveOptionsButtonMinWidth = 64.0

        val customDriveOptionsButtonPaddingLeft = 6.0
        val customDriveOptionsButtonPaddingRight = 6.0
        val customDriveOptionsButtonPaddingBottom = 6.0
        val customDriveOptionsButtonMinHeight = 40.0

        /**
         * The top padding is 7, one more than the 6 used on the button's other three sides.
         */
        val customDriveOptionsButtonPaddingTop = 7.0

        val customDriveRowTitleMarginTop = 4.0

        val customDriveRowTitleMarginBottom = 4.0
    }
}
