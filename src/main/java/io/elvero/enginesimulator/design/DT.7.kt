package io.elvero.enginesimulator.design

/**
 * Singleton holder, so each value exists once for the whole process, and being val, none can be
 * reassigned after initialization.
 */
object DT {
    /** Spacing and geometry values. */
    object Sizes {
        // --- studio-orbit ---
        val studioOrbitHostPaddingBottom: Double
        val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetBottom: Double
        val studioOrbitHostFocusVisibleNotPointerFocusAfterBorderWidth: Double
        /**
         * Four-sided sets (padding, inset, margin) are declared top, right, bottom, left; keep
         * that clockwise order when adding a side so the sets stay parallel.
         */
        val studioReverseBadgePaddingTop: Double
        val studioReverseBadgePaddingRight: Double
        val studioReverseBadgePaddingBottom: Double
        val studioReverseBadgePaddingLeft: Double
        // --- inline-engine-viewport ---
        val inlineEngineViewportDiv1InsetTop: Double
        val inlineEngineViewportDiv1InsetRight: Double
        val inlineEngineViewportDiv1InsetBottom: Double
        val inlineEngineViewportDiv1InsetLeft: Double
        // --- ignition-face ---
        val ignitionPaddingTop: Double
        val ignitionPaddingRight: Double
        val ignitionPaddingBottom: Double
        val ignitionPaddingLeft: Double
        val ignitionWidth: Double
        val ignitionHeight: Double
        val ignitionFaceBorderWidth: Double
        val ignitionFaceWidth: Double
        val ignitionFaceHeight: Double
        val ignitionBorderWidth: Double
        val ledAfterInsetTop: Double
        val ledAfterInsetRight: Double
        val ledAfterInsetBottom: Double
        val ledAfterInsetLeft: Double
        val ledHeight: Double
        val ledFxHeight: Double
        val modeWipeInsetTop: Double
        val modeWipeInsetRight: Double
        val modeWipeInsetBottom: Double
        val modeWipeInsetLeft: Double
        val ignitionWrapGap: Double
        // --- sound-toggle ---
        val soundTogglePaddingTop: Double
        val soundTogglePaddingRight: Double
        val soundTogglePaddingBottom: Double
        val soundTogglePaddingLeft: Double
        val soundToggleMinHeight: Double
        val soundToggleBorderWidth: Double
        val soundToggleGap: Double
        val hgateSlotWidth: Double
        // --- knob ---
        val knobPaddingTop: Double
        val knobPaddingRight: Double
        val knobPaddingBottom: Double
        val knobPaddingLeft: Double
        val knobGap: Double
        val knobSvgWidth: Double
        val knobSvgHeight: Double
        val knobMinWidth: Double
        val knobMinHeight: Double
        val knobBorderWidth: Double
        // --- pedal ---
        val pedalFacePaddingTop: Double
        val pedalFacePaddingRight: Double
        val pedalFacePaddingBottom: Double
        val pedalFacePaddingLeft: Double
        val pedalFaceIHeight: Double
        val pedalFaceInsetTop: Double
        val pedalFaceInsetRight: Double
        val pedalFaceInsetBottom: Double
        val pedalFaceInsetLeft: Double
        val pedalFaceBorderWidth: Double
        val pedalBankGap: Double
        /**
         * Bottom side of the pedal label margin; its top, right and left sides are declared
         * further down, after pedalColumnMinWidth.
         */
        val pedalLabelMarginBottom: Double
        val pedalLabelMinHeight: Double
        val pedalBiteRight: Double
        val pedalBiteWidth: Double
        val pedalDepthRight: Double
        val pedalDepthBottom: Double
        val pedalDepthWidth: Double
        val pedalHintWidth: Double
        val pedalHintHeight: Double
        val pedalColumnMinWidth: Double
        /**
         * Completes the pedal label margin whose bottom side sits above, next to
         * pedalLabelMinHeight.
         */
        val pedalLabelMarginTop: Double
        val pedalLabelMarginRight: Double
        val pedalLabelMarginLeft: Double
        val pedalValueMarginTop: Double
        val pedalValueMarginRight: Double
        val pedalValueMarginBottom: Double
        val pedalValueMarginLeft: Double
        /**
         * These three carry no margin, padding or inset prefix, so they are separate from the
         * pedalValue margin set above.
         */
        val pedalValueLeft: Double
        val pedalValueRight: Double
        val pedalValueBottom: Double
        // --- inline-engine-viewport ---
        val inlineEngineViewportDiv2Gap: Double
        // --- stage-slow / see ---
        val stageSlowPaddingTop: Double
        val stageSlowPaddingRight: Double
        val stageSlowPaddingBottom: Double
        val stageSlowPaddingLeft: Double
        val stageSlowMinHeight: Double
        val stageSlowBorderWidth: Double
        val stageSlowGap: Double
        val stageSlowSvgWidth: Double
        val stageSlowSvgHeight: Double
        val stageSlowHeight: Double
        /**
         * Declares the same ten members as the stageSlow set, in the same order.
         */
        val stageSeePaddingTop: Double
        val stageSeePaddingRight: Double
        val stageSeePaddingBottom: Double
        val stageSeePaddingLeft: Double
        val stageSeeMinHeight: Double
        val stageSeeBorderWidth: Double
        val stageSeeGap: Double
        val stageSeeSvgWidth: Double
        val stageSeeSvgHeight: Double
        val stageSeeHeight: Double
        /**
         * Title carries both a padding set and a margin set, each in top, right, bottom, left
         * order.
         */
        val stageFullTitlePaddingTop: Double
        val stageFullTitlePaddingRight: Double
        val stageFullTitlePaddingBottom: Double
        val stageFullTitlePaddingLeft: Double
        val stageFullTitleMarginTop: Double
        val stageFullTitleMarginRight: Double
        val stageFullTitleMarginBottom: Double
        val stageFullTitleMarginLeft: Double
    }

}
