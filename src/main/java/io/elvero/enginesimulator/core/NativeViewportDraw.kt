package io.elvero.enginesimulator.core

/** Viewport draw entry filled by native code. */
class NativeViewportDraw {
    /**
     * Mutable so one instance can be refilled; fields start zero or false.
     */
    var mesh = 0
    var part = 0
    var material = 0
    var instanceOffset = 0
    var instanceCount = 0
    var seeThrough = false
    var frustumCulled = false
    var afterfireJet = 0
}
