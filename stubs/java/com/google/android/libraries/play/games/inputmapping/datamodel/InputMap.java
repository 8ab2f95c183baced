// Stand-in for the Play Games input mapping library (not served): only the members the app calls.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public final class InputMap {
    private final List<InputGroup> groups;
    private final MouseSettings mouse;
    private final InputIdentifier id;
    private final int remapping;
    private final List<InputControls> reserved;

    private InputMap(List<InputGroup> groups, MouseSettings mouse, InputIdentifier id, int remapping, List<InputControls> reserved) {
        this.groups = groups;
        this.mouse = mouse;
        this.id = id;
        this.remapping = remapping;
        this.reserved = reserved;
    }

    public static InputMap create(List<InputGroup> groups, MouseSettings mouse, InputIdentifier id, int remapping, List<InputControls> reserved) {
        return new InputMap(groups, mouse, id, remapping, reserved);
    }

    public List<InputGroup> inputGroups() {
        return groups;
    }
}
