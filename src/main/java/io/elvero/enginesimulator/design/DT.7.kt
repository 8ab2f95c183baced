/*
 * Holds fixed spacing and geometry numbers for interface parts such as an ignition face, sound
 * toggle, knob, pedals and stage controls, as read-only Double properties in the nested Sizes
 * object. Nothing is computed or changed at run time: callers read each value by name, and Kotlin
 * creates the object on first access. Dashed comments mark the sections, and
 * inline-engine-viewport appears as two sections, so values for one part can sit in more than one
 * place.
 */
package io.elvero.enginesimulator.design

object DT {
    /** Spacing and geometry values. */
    object Sizes {
        // --- studio-orbit ---
        val studioOrbitHostPaddingBottom: Double = 32.0
        /**
         * The focus inset and border width share the value 2.0 but are separate properties, so
         * changing one leaves the other as it is.
         */
        val studioOrbitHostFocusVisibleNotPointerFocusAfterInsetBottom: Double = 2.0
        val studioOrbitHostFocusVisibleNotPointerFocusAfterBorderWidth: Double = 2.0
        /**
         * Badge padding is 2.0 vertically and 6.0 horizontally, given as four sides in top, right,
         * bottom, left order.
         */
        val studioReverseBadgePaddingTop: Double = 2.0
        val studioReverseBadgePaddingRight: Double = 6.0
        val studioReverseBadgePaddingBottom: Double = 2.0
        val studioReverseBadgePaddingLeft: Double = 6.0
        // --- inline-engine-viewport ---
        val inlineEngineViewportDiv1InsetTop: Double = 0.0
        val inlineEngineViewportDiv1InsetRight: Double = 0.0
        val inlineEngineViewportDiv1InsetBottom: Double = 0.0
        val inlineEngineViewportDiv1InsetLeft: Double = 0.0
        // --- ignition-face ---
        val ignitionPaddingTop: Double = 0.0
        val ignitionPaddingRight: Double = 0.0
        val ignitionPaddingBottom: Double = 0.0
        val ignitionPaddingLeft: Double = 0.0
        /**
         * If the face border lies outside the face width, the face plus both borders is 36.0 + 2 ×
         * 2.0 = 40.0, which is 4.0 less than the 44.0 outer size.
         */
        val ignitionWidth: Double = 44.0
        val ignitionHeight: Double = 44.0
        val ignitionFaceBorderWidth: Double = 2.0
        val ignitionFaceWidth: Double = 36.0
        val ignitionFaceHeight: Double = 36.0
        val ignitionBorderWidth: Double = 0.0
        val ledAfterInsetTop: Double = 0.0
        val ledAfterInsetRight: Double = 0.0
        val ledAfterInsetBottom: Double = 0.0
        val ledAfterInsetLeft: Double = 0.0
        /**
         * ledHeight and ledFxHeight are both 6.0 but are independent, so they only stay equal if
         * both are edited together.
         */
        val ledHeight: Double = 6.0
        val ledFxHeight: Double = 6.0
        val modeWipeInsetTop: Double = 0.0
        val modeWipeInsetRight: Double = 0.0
        val modeWipeInsetBottom: Double = 0.0
        val modeWipeInsetLeft: Double = 0.0
        val ignitionWrapGap: Double = 6.0
        // --- sound-toggle ---
        val soundTogglePaddingTop: Double = 10.0
        val soundTogglePaddingRight: Double = 14.0
        val soundTogglePaddingBottom: Double = 10.0
        val soundTogglePaddingLeft: Double = 14.0
        /**
         * With 10.0 padding above and below, the 60.0 minimum height leaves at least 40.0 for
         * content.
         */
        val soundToggleMinHeight: Double = 60.0
        val soundToggleBorderWidth: Double = 1.5
        val soundToggleGap: Double = 12.0
        val hgateSlotWidth: Double = 24.0
        // --- knob ---
        val knobPaddingTop: Double = 0.0
        val knobPaddingRight: Double = 6.0
        val knobPaddingBottom: Double = 0.0
        val knobPaddingLeft: Double = 0.0
        val knobGap: Double = 4.0
        val knobSvgWidth: Double = 44.0
        val knobSvgHeight: Double = 44.0
        /**
         * The 44.0 svg, the 4.0 gap and the 6.0 right padding add up to 54.0, so the 80.0 minimum
         * width leaves 26.0 beside the dial. The 44.0 minimum height equals the svg height.
         */
        val knobMinWidth: Double = 80.0
        val knobMinHeight: Double = 44.0
        val knobBorderWidth: Double = 0.0
        // --- pedal ---
        val pedalFacePaddingTop: Double = 9.0
        val pedalFacePaddingRight: Double = 4.0
        val pedalFacePaddingBottom: Double = 9.0
        val pedalFacePaddingLeft: Double = 4.0
        val pedalFaceIHeight: Double = 5.0
        /**
         * The face insets are uneven: 30.0 at the bottom against 10.0 at the top, 10.0 on the
         * right and 7.0 on the left.
         */
        val pedalFaceInsetTop: Double = 10.0
        val pedalFaceInsetRight: Double = 10.0
        val pedalFaceInsetBottom: Double = 30.0
        val pedalFaceInsetLeft: Double = 7.0
        val pedalFaceBorderWidth: Double = 1.0
        val pedalBankGap: Double = 8.0
        val pedalLabelMarginBottom: Double = 6.0
        val pedalLabelMinHeight: Double = 18.0
        val pedalBiteRight: Double = 3.0
        val pedalBiteWidth: Double = 3.0
        val pedalDepthRight: Double = 3.0
        val pedalDepthBottom: Double = 6.0
        val pedalDepthWidth: Double = 3.0
        val pedalHintWidth: Double = 22.0
        val pedalHintHeight: Double = 22.0
        val pedalColumnMinWidth: Double = 0.0
        val pedalLabelMarginTop: Double = 0.0
        val pedalLabelMarginRight: Double = 0.0
        val pedalLabelMarginLeft: Double = 0.0
        val pedalValueMarginTop: Double = 0.0
        val pedalValueMarginRight: Double = 0.0
        val pedalValueMarginBottom: Double = 0.0
        val pedalValueMarginLeft: Double = 0.0
        val pedalValueLeft: Double = 0.0
        val pedalValueRight: Double = 0.0
        /**
         * Of the value offsets, only bottom is nonzero, at 8.0.
         */
        val pedalValueBottom: Double = 8.0
        // --- inline-engine-viewport ---
        val inlineEngineViewportDiv2Gap: Double = 8.0
        // --- stage-slow / see ---
        val stageSlowPaddingTop: Double = 0.0
        /**
         * The slow and see controls have identical numbers held in separate properties. Each
         * control's fixed height equals its 44.0 minimum height.
         */
        val stageSlowPaddingRight: Double = 12.0
        val stageSlowPaddingBottom: Double = 0.0
        val stageSlowPaddingLeft: Double = 12.0
        val stageSlowMinHeight: Double = 44.0
        val stageSlowBorderWidth: Double = 0.0
        val stageSlowGap: Double = 4.0
        val stageSlowSvgWidth: Double = 18.0
        val stageSlowSvgHeight: Double = 18.0
        val stageSlowHeight: Double = 44.0
        val stageSeePaddingTop: Double = 0.0
        val stageSeePaddingRight: Double = 12.0
        val stageSeePaddingBottom: Double = 0.0
        val stageSeePaddingLeft: Double = 12.0
        val stageSeeMinHeight: Double = 44.0
        val stageSeeBorderWidth: Double = 0.0
        val stageSeeGap: Double = 4.0
        val stageSeeSvgWidth: Double = 18.0
        val stageSeeSvgHeight: Double = 18.0
        val stageSeeHeight: Double = 44.0
        /**
         * The full title has 6.0 padding vertically and 12.0 horizontally, and all four of its
         * margins are zero.
         */
        val stageFullTitlePaddingTop: Double = 6.0
        val stageFullTitlePaddingRight: Double = 12.0
        val stageFullTitlePaddingBottom: Double = 6.0
        val stageFullTitlePaddingLeft: Double = 12.0
        val stageFullTitleMarginTop: Double = 0.0
        val stageFullTitleMarginRight: Double = 0.0
        val stageFullTitleMarginBottom: Double = 0.0
        val stageFullTitleMarginLeft: Double = 0.0
    }

}
