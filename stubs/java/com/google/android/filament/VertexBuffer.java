// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {
    public final int vertexCount;
    public final Buffer[] buffers;

    public enum VertexAttribute { POSITION, TANGENTS, COLOR, UV0, UV1, BONE_INDICES, BONE_WEIGHTS }

    public enum AttributeType { FLOAT2, FLOAT3, FLOAT4, UBYTE4, USHORT4 }

    VertexBuffer(int bufferCount, int vertexCount) {
        this.vertexCount = vertexCount;
        buffers = new Buffer[bufferCount];
    }

    public static class Builder {
        private int bufferCount;
        private int vertexCount;

        public Builder bufferCount(int bufferCount) { this.bufferCount = bufferCount; return this; }
        public Builder vertexCount(int vertexCount) { this.vertexCount = vertexCount; return this; }
        /**
         * The attribute layout and normalized flags are not recorded, unlike Filament's builder.
         */
        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType attributeType,
                                 int byteOffset, int byteStride) { return this; }
        public Builder normalized(VertexAttribute attribute) { return this; }

        public VertexBuffer build(Engine engine) {
            return new VertexBuffer(bufferCount, vertexCount);
        }
    }

    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) {
        buffers[bufferIndex] = buffer;
    }
}
