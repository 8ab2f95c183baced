// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

public class TextureSampler {
    private float anisotropy = 1f;

    public enum MinFilter {
        NEAREST, LINEAR, NEAREST_MIPMAP_NEAREST, LINEAR_MIPMAP_NEAREST, NEAREST_MIPMAP_LINEAR, LINEAR_MIPMAP_LINEAR
    }

    public enum MagFilter { NEAREST, LINEAR }

    public enum WrapMode { CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT }

    public TextureSampler(MagFilter mag) {}

    public TextureSampler(MinFilter min, MagFilter mag, WrapMode wrap) {}

    public TextureSampler(MinFilter min, MagFilter mag, WrapMode s, WrapMode t, WrapMode r) {}

    public float getAnisotropy() { return anisotropy; }

    public void setAnisotropy(float anisotropy) { this.anisotropy = anisotropy; }
}
