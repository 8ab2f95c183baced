package io.elvero.enginesimulator.core

// Result of loading a model: the loaded asset handle or a failure code.
sealed interface ModelLoad {
    /**
     * Being sealed, a when over ModelLoad is exhaustive with these two cases.
     */
    data class Loaded(val asset: Long) : ModelLoad
    data class Failed(
        val failure: Int,
    ) : ModelLoad
}
