// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

/** An instance is its entity; each light is kept as the builder that made it. */
public class LightManager {
    public final Map<Integer, Builder> lights = new HashMap<>();

    public enum Type { SUN, DIRECTIONAL, POINT, FOCUSED_SPOT, SPOT }

    public static class Builder {
        public final Type type;
        public final float[] position = new float[3];
        public final float[] direction = new float[3];
        public final float[] color = new float[3];
        public float intensity;

        public Builder(Type type) { this.type = type; }

        public Builder position(float x, float y, float z) { set(position, x, y, z); return this; }
        public Builder direction(float x, float y, float z) { set(direction, x, y, z); return this; }
        public Builder color(float r, float g, float b) { set(color, r, g, b); return this; }
        public Builder intensity(float intensity) { this.intensity = intensity; return this; }
        /**
         * Stored as the same raw value intensity() keeps, with no candela handling, so this stub
         * cannot tell the two units apart as Filament does.
         */
        public Builder intensityCandela(float intensity) { this.intensity = intensity; return this; }
        public Builder falloff(float radius) { return this; }
        public Builder castShadows(boolean enable) { return this; }

        public void build(Engine engine, int entity) {
            engine.getLightManager().lights.put(entity, this);
        }
    }

    private static void set(float[] target, float x, float y, float z) {
        target[0] = x;
        target[1] = y;
        target[2] = z;
    }

    /**
     * The instance here is the entity number itself, not a separate index as Filament hands out.
     */
    public int getInstance(int entity) {
        return lights.containsKey(entity) ? entity : 0;
    }

    public void setPosition(int i, float x, float y, float z) { set(lights.get(i).position, x, y, z); }
    public void setDirection(int i, float x, float y, float z) { set(lights.get(i).direction, x, y, z); }
    public void setColor(int i, float r, float g, float b) { set(lights.get(i).color, r, g, b); }
    public void setIntensity(int i, float intensity) { lights.get(i).intensity = intensity; }
    public void setIntensityCandela(int i, float intensity) { lights.get(i).intensity = intensity; }
}
