// Stand-in for the Play Games input mapping library (not served): only the members the app calls.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public final class InputAction {
    private final String label;
    private final InputControls controls;
    private final InputIdentifier id;
    private final int remapping;

    private InputAction(String label, InputControls controls, InputIdentifier id, int remapping) {
        this.label = label;
        this.controls = controls;
        this.id = id;
        this.remapping = remapping;
    }

    public static InputAction create(String label, InputControls controls, InputIdentifier id, int remapping) {
        return new InputAction(label, controls, id, remapping);
    }
}
