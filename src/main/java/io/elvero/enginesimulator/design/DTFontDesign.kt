package io.elvero.enginesimulator.design

/** Font design variants. */
enum class DTFontDesign { SYSTEM, MONOSPACED }
