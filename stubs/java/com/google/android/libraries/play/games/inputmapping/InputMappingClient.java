// Stand-in for the Play Games input mapping library (not served): only the members the app calls.
// It keeps the provider and context; no Play Games host is here to read them.
package com.google.android.libraries.play.games.inputmapping;

import com.google.android.libraries.play.games.inputmapping.datamodel.InputContext;

public final class InputMappingClient {
    private InputMappingProvider provider;
    private InputContext context;

    InputMappingClient() {}

    public void setInputMappingProvider(InputMappingProvider provider) {
        this.provider = provider;
    }

    public void clearInputMappingProvider() {
        provider = null;
        context = null;
    }

    public void setInputContext(InputContext context) {
        this.context = context;
    }
}
