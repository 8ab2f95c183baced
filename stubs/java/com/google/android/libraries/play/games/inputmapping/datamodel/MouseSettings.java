// Stand-in for the Play Games input mapping library (not served): only the members the app calls.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public final class MouseSettings {
    private final boolean sensitivityAdjustable;
    private final boolean invertY;

    private MouseSettings(boolean sensitivityAdjustable, boolean invertY) {
        this.sensitivityAdjustable = sensitivityAdjustable;
        this.invertY = invertY;
    }

    public static MouseSettings create(boolean sensitivityAdjustable, boolean invertY) {
        return new MouseSettings(sensitivityAdjustable, invertY);
    }
}
