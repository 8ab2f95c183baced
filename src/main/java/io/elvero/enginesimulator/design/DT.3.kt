/*
 * Holds a fixed table of named layout measurements as Double values, grouped in the nested Sizes
 * object inside DT. Nothing here computes or changes them. Each is a read-only property, so every
 * reader gets the same number, and an edit here reaches every reader of that name.
 */
package io.elvero.enginesimulator.design

/**
 * DT has no state of its own and only namespaces Sizes, so callers write DT.Sizes.name.
 */
object DT {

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
        /**
         * These three minimum widths rise from 37.0 to 41.0 (4 more) to 42.0 (1 more). They are
         * the only whole-number sizes that are not zero.
         */
        val gearCueMinWidth = 37.0
        val gearGateMinWidth = 41.0
        val gateCellMinWidth = 42.0
        /**
         * These two are set apart from their zero siblings pedalLabelMarginLeft/Top and
         * pedalValueMarginBottom/Left/Right. They are the only fractional values, both below 1.
         * Summing a pedal's margins therefore gives 0.975 for the label and 0.94 for the value.
         */
        val pedalLabelMarginRight = 0.975
        val pedalValueMarginTop = 0.94
    }
}
