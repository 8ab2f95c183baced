// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    public final int indexCount;
    public Buffer buffer;

    IndexBuffer(int indexCount) {
        this.indexCount = indexCount;
    }

    public static class Builder {
        private int indexCount;

        public enum IndexType { USHORT, UINT }

        public Builder indexCount(int indexCount) { this.indexCount = indexCount; return this; }
        public Builder bufferType(IndexType indexType) { return this; }

        public IndexBuffer build(Engine engine) {
            return new IndexBuffer(indexCount);
        }
    }

    public void setBuffer(Engine engine, Buffer buffer) {
        this.buffer = buffer;
    }
}
