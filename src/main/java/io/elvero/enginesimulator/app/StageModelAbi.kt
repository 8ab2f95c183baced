/*
 * Defines the numeric vocabulary exchanged with native model loading: enumerated codes, bit flags,
 * byte and count limits, and fixed record sizes. Most enumerated groups are runs of consecutive
 * integers from zero, while the draw flags are single bits that can be combined in one flag word.
 * The record sizes say how many floats or ints one native record takes, so a packed array is
 * indexed by multiplying a slot by them.
 */
package io.elvero.enginesimulator.app

// Integer constants shared with the native model code.
object StageModelAbi {
    // Theme.
    const val THEME_CLEAN = 0
    const val THEME_NIGHT = 1
    const val THEME_PIT = 2
    const val THEME_BLUEPRINT = 3
    /**
     * Follows the last theme code, so it can serve as an array size or an exclusive upper bound.
     */
    const val THEME_COUNT = 4

    // Model source.
    const val SOURCE_LEGACY = 0
    const val SOURCE_MODEL = 1

    // Exhaust.
    const val EXHAUST_STOCK = 0
    const val EXHAUST_SHORT = 1
    const val EXHAUST_LONG = 2

    // Heat role.
    const val HEAT_ROLE_NONE = 0
    const val HEAT_ROLE_HOT = 1
    const val HEAT_ROLE_TURBINE = 2

    // Material type.
    const val MATERIAL_STANDARD = 0
    const val MATERIAL_PHYSICAL = 1

    // Texture slots.
    const val SLOT_MAP = 0
    const val SLOT_ROUGHNESS = 1
    const val SLOT_BUMP = 2
    const val SLOT_EMISSIVE = 3
    /**
     * Like THEME_COUNT, one past the last slot code.
     */
    const val SLOT_COUNT = 4

    // Colour space.
    const val COLOR_SPACE_LINEAR = 0
    const val COLOR_SPACE_SRGB = 1

    // Texture wrap and filtering.
    const val WRAP_REPEAT = 0
    const val WRAP_CLAMP = 1
    const val WRAP_MIRROR = 2

    const val FILTER_NEAREST = 0
    const val FILTER_LINEAR = 1
    const val FILTER_NEAREST_MIPMAP_NEAREST = 2
    const val FILTER_LINEAR_MIPMAP_NEAREST = 3
    const val FILTER_NEAREST_MIPMAP_LINEAR = 4
    const val FILTER_LINEAR_MIPMAP_LINEAR = 5

    /**
     * Each flag is a distinct bit; StageModelBuffers.drawValid tests DRAW_FLAG_INDEXED in the
     * ninth int of a draw record.
     */
    const val DRAW_FLAG_INDEXED = 1
    const val DRAW_FLAG_CAST_SHADOW = 1 shl 1
    const val DRAW_FLAG_RECEIVE_SHADOW = 1 shl 2
    const val DRAW_FLAG_FRUSTUM_CULLED = 1 shl 3

    // Tone mapping.
    const val TONE_MAPPING_ACES_FILMIC = 0
    const val TONE_MAPPING_NEUTRAL = 1

    // Scalar types.
    const val SCALAR_F32 = 0
    const val SCALAR_F64 = 1
    const val SCALAR_U32 = 2
    const val SCALAR_U16 = 3
    const val SCALAR_U8 = 4
    const val SCALAR_I32 = 5
    const val SCALAR_I16 = 6
    const val SCALAR_I8 = 7
    /**
     * StageModelBuffers.colorFormat accepts this code wherever it accepts SCALAR_U8.
     */
    const val SCALAR_U8_CLAMPED = 8

    // Attachment result.
    const val ATTACH_OK = 0
    const val ATTACH_STALE = 1
    const val ATTACH_MISMATCH = 2
    const val ATTACH_FAILED = 3

    // Model state.
    const val STATE_NONE = 0
    const val STATE_PENDING = 1
    const val STATE_READY = 2
    const val STATE_FALLBACK = 3

    // Size limits in bytes.
    const val COMPRESSED_MAX_BYTES = 8 * 1024 * 1024

    /**
     * 16 MiB, twice the compressed limit.
     */
    const val RAW_MAX_BYTES = 16 * 1024 * 1024
    /**
     * 64 KiB.
     */
    const val INDEX_MAX_BYTES = 64 * 1024

    // Effect item limit and load deadline.
    const val MAX_EFFECT_ITEMS = 64
    /**
     * In milliseconds, so 8_000 is eight seconds.
     */
    const val DEADLINE_MS = 8_000

    // Failure kinds.
    const val FAILURE_NONE = 0
    const val FAILURE_UNAVAILABLE = 1
    const val FAILURE_MISSING = 2
    const val FAILURE_INFLATE = 3
    const val FAILURE_INTEGRITY = 4
    const val FAILURE_FORMAT = 5
    const val FAILURE_POSE = 6
    const val FAILURE_DEADLINE = 7
    const val FAILURE_MEMORY = 8

    // Element counts of fixed-size native records.
    const val MATRIX_FLOATS = 16
    const val NORMAL_FLOATS = 9
    const val UV_TRANSFORM_FLOATS = 9
    /**
     * The stride of one draw record; drawValid reads ints 0 to 6 and 8 of each record.
     */
    const val DRAW_INTS = 9
    const val OUTLET_FLOATS = 7
}
