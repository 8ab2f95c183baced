/*
 * Per-engine description that engineInfo allocates for native code to fill; defaults such as id -1
 * and empty strings remain where nothing is written.
 */
package io.elvero.enginesimulator.core

class NativeEngineInfo {
    @JvmField var id = -1
    @JvmField var key = ""
    @JvmField var cylinders = 0
    @JvmField var aspiration = 0
    @JvmField var layout = ""
    @JvmField var idleRpm = 0.0
    @JvmField var redlineRpm = 0.0
    @JvmField var tachScaleMax = 0.0
    @JvmField var tachRedFromRpm = 0.0
}
