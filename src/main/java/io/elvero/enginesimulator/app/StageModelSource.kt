/*
 * Pairs one gateway with one loader as a single model source.
 */
package io.elvero.enginesimulator.app

class StageModelSource(
    val gateway: StageModelGateway,
    val loader: StageModelLoader,
)
