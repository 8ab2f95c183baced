package io.elvero.enginesimulator.core

/** Transmission gear data read from native code. */
data class TransmissionDescriptor(
    val id: Int,
    val key: String,
    val kind: Int,
    val hasClutch: Boolean,
    val autoShift: Boolean,
    val maxDrive: Int,
    val positions: List<Int>,
    val defaultPosition: Int,
)
