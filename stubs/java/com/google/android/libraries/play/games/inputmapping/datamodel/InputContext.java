// Stand-in for the Play Games input mapping library (not served): only the members the app calls.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public final class InputContext {
    private final String label;
    private final InputIdentifier id;
    private final List<InputGroup> groups;

    private InputContext(String label, InputIdentifier id, List<InputGroup> groups) {
        this.label = label;
        this.id = id;
        this.groups = groups;
    }

    public static InputContext create(String label, InputIdentifier id, List<InputGroup> groups) {
        return new InputContext(label, id, groups);
    }
}
