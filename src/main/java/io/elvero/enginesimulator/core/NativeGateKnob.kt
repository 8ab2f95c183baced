/*
 * Knob state that gate allocates on every call and native code fills; unlike the other holders, it
 * is returned without any success check.
 */
package io.elvero.enginesimulator.core

class NativeGateKnob {
    @JvmField var x = 0.0
    @JvmField var y = 0.0
    @JvmField var actual = -1
    @JvmField var label = -1
    @JvmField var preview = false
    @JvmField var dragging = false
    @JvmField var seated = false
    @JvmField var leverMiss = false
    @JvmField var engageEpoch = 0L
    @JvmField var lastRequest = 0
    @JvmField var lastRequested = -1
    @JvmField var lastResult = 0
    @JvmField var rejectCause = 0
}
