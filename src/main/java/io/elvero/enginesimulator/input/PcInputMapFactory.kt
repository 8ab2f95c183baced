/*
 * Builds a Play Games InputMap from the keyboard bindings and derives an InputContext from that
 * map for the current screen state. create sorts every KeyboardCommand into either a studio group
 * or a camera group, resolving each bound key through keyCode. keyCode scans a fixed list of
 * Android key codes. context picks groups by id, so it expects a map built by create. Every group,
 * action, map and context identifier is paired with the same version string.
 */
package io.elvero.enginesimulator.input

import android.view.KeyEvent

import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction
import com.google.android.libraries.play.games.inputmapping.datamodel.InputContext
import com.google.android.libraries.play.games.inputmapping.datamodel.InputControls
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup
import com.google.android.libraries.play.games.inputmapping.datamodel.InputIdentifier
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap
import com.google.android.libraries.play.games.inputmapping.datamodel.MouseSettings

import io.elvero.enginesimulator.R

/**
 * Builds the Play Games input map, and the contexts scoped from it, out of the
 * [KeyboardBindings].
 */
object PcInputMapFactory {

    private const val VERSION = "1"

    /**
     * Id of the camera group; context filters groups by this value and also reuses it as the
     * inspecting context's id.
     */
    private const val CAMERA_GROUP = 2L

    /**
     * Commands placed in the camera group; every other command goes to the studio group, so each
     * command lands in exactly one group.
     */
    private val camera = setOf(
        KeyboardCommand.LEFT, KeyboardCommand.RIGHT, KeyboardCommand.UP,
        KeyboardCommand.DOWN, KeyboardCommand.ZOOM_IN, KeyboardCommand.ZOOM_OUT,
        KeyboardCommand.ESCAPE,
    )

    private fun identifier(id: Long): InputIdentifier = InputIdentifier.create(VERSION, id)

    /** Every physical key a binding can be set to. */
    private val keyCodes: List<Int> = buildList {
        // Each range adds every code between its ends, which works because KeyEvent numbers A to
        // Z, 0 to 9 and F1 to F12 consecutively.
        addAll(KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z)
        addAll(KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9)
        addAll(KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12)
        addAll(
            listOf(
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_TAB,
                KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_ESCAPE,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_EQUALS,
                KeyEvent.KEYCODE_MINUS,
                KeyEvent.KEYCODE_COMMA,
                KeyEvent.KEYCODE_PERIOD,
                KeyEvent.KEYCODE_SLASH,
                KeyEvent.KEYCODE_SEMICOLON,
                KeyEvent.KEYCODE_APOSTROPHE,
                KeyEvent.KEYCODE_GRAVE,
                KeyEvent.KEYCODE_LEFT_BRACKET,
                KeyEvent.KEYCODE_RIGHT_BRACKET,
                KeyEvent.KEYCODE_BACKSLASH,
            ),
        )
    }

    /** The key code whose physical key matches the canonical form of [key], or null if none does. */
    fun keyCode(key: String): Int? =
        keyCodes.firstOrNull { physicalKeyboardKey(it) == KeyboardBindings.canonical(key) }

    /**
     * The action id is 100 plus the command's ordinal, so the enum's fourth entry gets 103.
     * checkNotNull throws IllegalStateException when the bound key matches no code in keyCodes.
     */
    private fun createAction(
        label: (Int) -> String,
        bindings: KeyboardBindings,
        command: KeyboardCommand,
    ): InputAction = InputAction.create(
        label(command.labelRes),
        InputControls.create(listOf(checkNotNull(keyCode(bindings[command]))), listOf()),
        identifier(100L + command.ordinal),
        2,
    )

    /**
     * Ids used here are 0 for the map, 1 for studio, 2 for camera, 200 for inspect, and 100 upward
     * for keyed actions; with fewer than 100 commands, none of them clash.
     */
    fun create(bindings: KeyboardBindings, label: (Int) -> String): InputMap {
        val studio = InputGroup.create(
            label(R.string.stage_a11y_studio),
            KeyboardCommand.entries
                .filter { it !in camera }
                .map { createAction(label, bindings, it) },
            identifier(1L),
            2,
        )

        // Bound to a mouse control rather than to a key.
        val inspect = InputAction.create(
            label(R.string.stage_hint_idle),
            InputControls.create(listOf(), listOf(10)),
            identifier(200L),
            2,
        )
        // This local val shadows the object's command set, so the filter reaches the set through
        // this.camera; the mouse-bound inspect action is appended after the keyed ones.
        val camera = InputGroup.create(
            label(R.string.stage_view_toggle),
            KeyboardCommand.entries
                .filter { it in this.camera }
                .map { createAction(label, bindings, it) } + inspect,
            identifier(CAMERA_GROUP),
            2,
        )

        return InputMap.create(
            listOf(studio, camera),
            MouseSettings.create(false, false),
            identifier(0L),
            2,
            listOf(),
        )
    }

    /** Scope the single source map to whatever the player is looking at. */
    fun context(map: InputMap, covered: Boolean, inspecting: Boolean, label: (Int) -> String): InputContext {
        // covered is checked before inspecting in all three when blocks. For example, covered and
        // inspecting both true give no groups, the settings title and id 3.
        val groups = when {
            covered -> emptyList<InputGroup>()
            // While inspecting, only the camera group is active.
            inspecting -> map.inputGroups().filter { it.inputGroupId().uniqueId() == CAMERA_GROUP }
            else -> map.inputGroups()
        }
        val name = when {
            covered -> R.string.settings_title
            inspecting -> R.string.stage_a11y_inspect
            else -> R.string.stage_a11y_studio
        }
        // The studio and inspecting contexts reuse the group ids 1 and 2, while 3 matches no
        // group.
        val id = when {
            covered -> 3L
            inspecting -> CAMERA_GROUP
            else -> 1L
        }
        return InputContext.create(label(name), identifier(id), groups)
    }
}
