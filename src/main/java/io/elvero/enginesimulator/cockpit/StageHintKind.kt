package io.elvero.enginesimulator.cockpit

/** Which empty-stage gesture or view guide to show. */
enum class StageHintKind { IDLE, MOVING, PAN, VIEW_THREE_QUARTER, VIEW_FRONT, VIEW_SIDE, VIEW_TOP }
