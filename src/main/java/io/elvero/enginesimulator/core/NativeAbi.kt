/*
 * Collects the integer codes and limits that cross the native bridge as plain Ints, such as the
 * induction, blowoff, crackle-map and valve defaults used by NativeEngineTuning. Most groups are
 * enumerations numbered from 0, followed by a COUNT one past the last code. The TELLTALE values
 * are bit masks instead. The remaining values are sizes, steps and timings.
 */
package io.elvero.enginesimulator.core

object NativeAbi {
    const val API_VERSION = 6

    /**
     * A code in one of these enumerations is in range when 0 <= value < COUNT; here 0, 1 and 2 are
     * valid and 3 is not.
     */
    const val ASPIRATION_NA = 0
    const val ASPIRATION_TWIN_TURBO = 1
    const val ASPIRATION_SINGLE_TURBO = 2
    const val ASPIRATION_COUNT = 3

    const val INDUCTION_NONE = 0
    const val INDUCTION_TURBO = 1
    const val INDUCTION_SUPERCHARGER = 2
    const val INDUCTION_COUNT = 3

    /**
     * Each telltale is one bit: 1 shl 0 through 1 shl 5 give 1, 2, 4, 8, 16 and 32, so several
     * combine with or; for example COLD or OIL is 5. TELLTALE_COUNT counts bits, not one past a
     * code.
     */
    const val TELLTALE_COLD = 1 shl 0
    const val TELLTALE_BATTERY = 1 shl 1
    const val TELLTALE_OIL = 1 shl 2
    const val TELLTALE_ENGINE = 1 shl 3
    const val TELLTALE_CLUTCH = 1 shl 4
    const val TELLTALE_LAUNCH = 1 shl 5
    const val TELLTALE_COUNT = 6

    const val LED_COUNT = 16
    const val LED_RED_FROM = 11
    const val LED_YELLOW_FROM = 5

    const val LED_MODE_NORMAL = 0
    const val LED_MODE_LIMITER = 1
    const val LED_MODE_LAUNCH = 2
    const val LED_MODE_COUNT = 3

    const val COOLANT_LEVEL_LOW = 0
    const val COOLANT_LEVEL_RISING = 1
    const val COOLANT_LEVEL_NORMAL = 2
    const val COOLANT_LEVEL_COUNT = 3

    const val POINTER_PHASE_DOWN = 0
    const val POINTER_PHASE_MOVE = 1
    const val POINTER_PHASE_UP = 2
    const val POINTER_PHASE_COUNT = 3
    const val GESTURE_MODE_NONE = 0
    const val GESTURE_MODE_TURN = 1
    const val GESTURE_MODE_PAN = 2
    const val GESTURE_MODE_ZOOM = 3
    const val GESTURE_MODE_COUNT = 4
    const val VIEW_PRESET_THREE_QUARTER = 0
    const val VIEW_PRESET_FRONT = 1
    const val VIEW_PRESET_SIDE = 2
    const val VIEW_PRESET_TOP = 3
    const val VIEW_PRESET_COUNT = 4
    const val STUDIO_THEME_CLEAN = 0
    const val STUDIO_THEME_NIGHT = 1
    const val STUDIO_THEME_PIT = 2
    const val STUDIO_THEME_BLUEPRINT = 3
    const val STUDIO_THEME_COUNT = 4
    const val SCENE_SOURCE_LEGACY = 0
    const val SCENE_SOURCE_MODEL = 1
    const val SCENE_SOURCE_COUNT = 2
    /**
     * At MESH_SEGMENT_INTS ints per segment, the MESH_SEGMENT_MAX cap of 64 segments comes to 192
     * ints.
     */
    const val MESH_SEGMENT_INTS = 3
    const val MESH_SEGMENT_MAX = 64
    const val SEGMENT_RIGID = 0
    const val SEGMENT_AFFINE = 1
    const val SEGMENT_KIND_COUNT = 2
    const val SEGMENT_TRANSFORM_FLOATS = 12
    const val VIEWPORT_DRAW_PARAMS = 4
    const val VIEWPORT_INSTANCE_PARAMS = 4
    const val LEVER_SLOT_DELAY_MS = 120

    const val VALVE_PART_STOCK = 0
    const val VALVE_PART_VALVED = 1
    const val VALVE_PART_COUNT = 2

    const val CRACKLE_MAP_STOCK = 0
    const val CRACKLE_MAP_BURBLE = 1
    const val CRACKLE_MAP_CRACKLE = 2
    const val CRACKLE_MAP_COUNT = 3

    const val TUNE_LEVEL_OFF = 0
    const val TUNE_LEVEL_SMALL = 1
    const val TUNE_LEVEL_LARGE = 2
    const val TUNE_LEVEL_COUNT = 3

    const val BLOWOFF_OFF = 0
    const val BLOWOFF_RELEASE = 1
    const val BLOWOFF_FLUTTER = 2
    const val BLOWOFF_COUNT = 3

    /**
     * CUE_COUNT is 1, covering the single cue code 0 declared below it.
     */
    const val CUE_COUNT = 1
    const val CUE_LEVER_THUNK = 0
    /**
     * Each step divides the next: a label step of 80 is two major ticks of 40, and each major tick
     * is two minor ticks of 20.
     */
    const val SPEED_MINOR_TICK_KPH = 20
    const val SPEED_MAJOR_TICK_KPH = 40
    const val SPEED_LABEL_STEP_KPH = 80

    const val RESTART_DENIAL_NONE = 0
    const val RESTART_DENIAL_CLUTCH = 1
    const val RESTART_DENIAL_COUNT = 2
    const val GEAR_DENIED_ENGINE_OFF = 5
    const val GATE_REJECT_NONE = 0
    const val GATE_REJECT_CLUTCH = 1
    const val GATE_REJECT_CLUTCH_ORDER = 2
    const val GATE_REJECT_ENGINE_OFF = 3
    const val GATE_REJECT_UNSUPPORTED = 4
    const val GATE_REJECT_COUNT = 5

    const val MODEL_STATE_NONE = 0
    const val MODEL_STATE_PENDING = 1
    const val MODEL_STATE_READY = 2
    const val MODEL_STATE_FALLBACK = 3
    const val MODEL_STATE_COUNT = 4
    /**
     * Unlike the enumerations above, the MODEL_ATTACH and MODEL_FAILURE codes have no COUNT
     * constant.
     */
    const val MODEL_ATTACH_OK = 0
    const val MODEL_ATTACH_STALE = 1
    const val MODEL_ATTACH_MISMATCH = 2
    const val MODEL_ATTACH_FAILED = 3
    const val MODEL_DEADLINE_MS = 8000
    const val MODEL_FAILURE_NONE = 0
    const val MODEL_FAILURE_UNAVAILABLE = 1
    const val MODEL_FAILURE_MISSING = 2
    const val MODEL_FAILURE_INFLATE = 3
    const val MODEL_FAILURE_INTEGRITY = 4
    const val MODEL_FAILURE_FORMAT = 5
    const val MODEL_FAILURE_POSE = 6
    const val MODEL_FAILURE_DEADLINE = 7
    const val MODEL_FAILURE_MEMORY = 8
}
