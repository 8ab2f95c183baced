// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.nio.Buffer;

public class SkinningBuffer {
    public static class Builder {
        public Builder boneCount(int boneCount) { return this; }
        public Builder initialize(boolean initialize) { return this; }
        public SkinningBuffer build(Engine engine) { return new SkinningBuffer(); }
    }

    public void setBonesAsMatrices(Engine engine, Buffer matrices, int boneCount, int offset) {}
}
