// Stand-in for the Play Games input mapping library (not served): only the members the app calls.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public final class InputGroup {
    private final String label;
    private final List<InputAction> actions;
    private final InputIdentifier id;
    private final int remapping;

    private InputGroup(String label, List<InputAction> actions, InputIdentifier id, int remapping) {
        this.label = label;
        this.actions = actions;
        this.id = id;
        this.remapping = remapping;
    }

    public static InputGroup create(String label, List<InputAction> actions, InputIdentifier id, int remapping) {
        return new InputGroup(label, actions, id, remapping);
    }

    public InputIdentifier inputGroupId() {
        return id;
    }
}
