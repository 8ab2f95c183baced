// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

public class IndirectLight {
    public final Texture reflections;
    public final float intensity;

    IndirectLight(Texture reflections, float intensity) {
        this.reflections = reflections;
        this.intensity = intensity;
    }

    public static class Builder {
        private Texture reflections;
        private float intensity = 30000f;

        public Builder reflections(Texture cubemap) { reflections = cubemap; return this; }
        public Builder irradiance(Texture cubemap) { return this; }
        public Builder irradiance(int bands, float[] sh) { return this; }
        public Builder intensity(float envIntensity) { intensity = envIntensity; return this; }

        public IndirectLight build(Engine engine) {
            return new IndirectLight(reflections, intensity);
        }
    }
}
