package io.elvero.enginesimulator.app

/** Identity of one compressed stage archive. */
class StageModelPackageInfo(
    val file: String,
    val compressedLength: Long,
    val rawLength: Long,
)
