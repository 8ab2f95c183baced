package io.elvero.enginesimulator.core

/** Viewport light entry filled by native code. */
class NativeViewportLight {
    /**
     * Mutable so native code can fill it; afterfireJet starts at zero.
     */
    var afterfireJet = 0
}
