// Stand-in for the Play Games input mapping library (not served): only the members the app calls.
package com.google.android.libraries.play.games.inputmapping;

import android.app.Activity;

public final class Input {
    private Input() {}

    public static InputMappingClient getInputMappingClient(Activity activity) {
        return new InputMappingClient();
    }
}
