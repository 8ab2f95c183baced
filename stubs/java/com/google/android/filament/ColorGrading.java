// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

public class ColorGrading {
    public final ToneMapper toneMapper;
    public final float exposure;

    ColorGrading(ToneMapper toneMapper, float exposure) {
        this.toneMapper = toneMapper;
        this.exposure = exposure;
    }

    public static class Builder {
        private ToneMapper toneMapper;
        private float exposure;

        public Builder toneMapper(ToneMapper toneMapper) { this.toneMapper = toneMapper; return this; }
        public Builder exposure(float exposure) { this.exposure = exposure; return this; }

        public ColorGrading build(Engine engine) {
            return new ColorGrading(toneMapper, exposure);
        }
    }
}
