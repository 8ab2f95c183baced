package io.elvero.enginesimulator.app

/**
 * bytes is the channel count times the channel width, for example FLOAT3 is 3 × 4 = 12.
 */
internal enum class StageColorFormat(val bytes: Int) {
    /** Three 32-bit float channels. */
    FLOAT3(12),

    /** Four 32-bit float channels. */
    FLOAT4(16),

    /** Four normalized bytes. */
    UBYTE4_NORMALIZED(4),

    /** Four normalized sixteen-bit channels. */
    USHORT4_NORMALIZED(8),
}
