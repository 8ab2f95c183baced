// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.nio.Buffer;

/** Leaves the tangent frames it is asked for at zero: nothing is shaded. */
public class SurfaceOrientation {
    public static class Builder {
        public Builder vertexCount(int vertexCount) { return this; }
        public Builder normals(Buffer buffer) { return this; }
        public SurfaceOrientation build() { return new SurfaceOrientation(); }
    }

    public void getQuatsAsFloat(Buffer buffer) {}

    public void destroy() {}
}
