// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.nio.Buffer;

/** The stand-in reads no compiled material package, so its materials declare no parameters. */
public class Material {
    public final Buffer payload;

    public enum CullingMode { NONE, FRONT, BACK, FRONT_AND_BACK }

    Material(Buffer payload) {
        this.payload = payload;
    }

    public static class Builder {
        private Buffer payload;

        public Builder payload(Buffer buffer, int size) {
            payload = buffer;
            return this;
        }

        public Material build(Engine engine) {
            return new Material(payload);
        }
    }

    public MaterialInstance createInstance() {
        return new MaterialInstance(this);
    }

    public boolean hasParameter(String name) {
        return false;
    }
}
