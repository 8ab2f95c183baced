// Stand-in for the Play Games input mapping library (not served): only the members the app calls.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public final class InputIdentifier {
    private final String versionString;
    private final long uniqueId;

    private InputIdentifier(String versionString, long uniqueId) {
        this.versionString = versionString;
        this.uniqueId = uniqueId;
    }

    public static InputIdentifier create(String versionString, long uniqueId) {
        return new InputIdentifier(versionString, uniqueId);
    }

    public long uniqueId() {
        return uniqueId;
    }
}
