package io.elvero.enginesimulator.design

/** A token value that applies under a media condition. */
data class DTVariant<T>(
    val media: DTMedia,
    val value: T,
)
