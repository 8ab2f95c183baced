/*
 * Names the four glyphs a console tool button can show.
 */
package io.elvero.enginesimulator.ui

enum class ConsoleToolGlyph { SETUP, RECORD, STOP, BUSY }
