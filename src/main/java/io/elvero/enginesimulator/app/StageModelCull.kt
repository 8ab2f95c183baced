/*
 * Three face-culling modes: none, back or front.
 */
package io.elvero.enginesimulator.app

enum class StageModelCull { NONE, BACK, FRONT }
