// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.nio.Buffer;

public class Texture {
    public final int width;
    public final int height;
    public final int levels;

    public enum Sampler { SAMPLER_2D, SAMPLER_CUBEMAP }

    public enum InternalFormat { R8, RGB16F, RGBA8, SRGB8_A8 }

    public enum Format { R, RGB, RGBA }

    public enum Type { UBYTE, HALF }

    Texture(int width, int height, int levels) {
        this.width = width;
        this.height = height;
        this.levels = levels;
    }

    public static class Builder {
        private int width = 1;
        private int height = 1;
        private int levels = 1;

        public Builder width(int width) { this.width = width; return this; }
        public Builder height(int height) { this.height = height; return this; }
        public Builder levels(int levels) { this.levels = levels; return this; }
        /**
         * Sampler, format and usage are dropped; only size and level count are kept.
         */
        public Builder sampler(Sampler target) { return this; }
        public Builder format(InternalFormat format) { return this; }
        public Builder usage(int flags) { return this; }

        public Texture build(Engine engine) {
            return new Texture(width, height, levels);
        }
    }

    public static class PixelBufferDescriptor {
        public final Buffer storage;

        public PixelBufferDescriptor(Buffer storage, Format format, Type type) {
            this.storage = storage;
        }
    }

    public static class PrefilterOptions {
        public int sampleCount = 8;
        public boolean mirror = true;
    }

    /**
     * Uploads, mipmap generation and prefiltering do nothing here, so no pixels are ever stored.
     */
    public void setImage(Engine engine, int level, PixelBufferDescriptor buffer) {}
    public void generateMipmaps(Engine engine) {}
    public void generatePrefilterMipmap(Engine engine, PixelBufferDescriptor buffer, int[] faceOffsetsInBytes,
                                        PrefilterOptions options) {}
}
