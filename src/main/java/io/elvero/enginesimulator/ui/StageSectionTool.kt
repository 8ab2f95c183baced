package io.elvero.enginesimulator.ui

import io.elvero.enginesimulator.R

/**
 * The section tool shown on the stage, with its text, accessibility label and test tag.
 */
internal enum class StageSectionTool(
  val text: Int,
  val label: Int,
  val testTag: String,
) {
  /**
   * text and label hold string resource ids; testTag is the plain tag string.
   */
  CUTAWAY(R.string.stage_cutaway, R.string.stage_a11y_cutaway, "stageCutaway"),
  SEE_THROUGH(R.string.stage_see_through, R.string.stage_a11y_see_through, "stageSeeThrough");

  companion object {
    /** [CUTAWAY] in Studio, [SEE_THROUGH] elsewhere. */
    fun of(studio: Boolean): StageSectionTool = if (studio) CUTAWAY else SEE_THROUGH
  }
}
