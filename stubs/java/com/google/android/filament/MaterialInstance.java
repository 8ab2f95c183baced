// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

public class MaterialInstance {
    public final Material material;
    /** float[] for values, the Texture for samplers. */
    public final Map<String, Object> parameters = new HashMap<>();

    public enum FloatElement { FLOAT, FLOAT2, FLOAT3, FLOAT4, MAT3, MAT4 }

    MaterialInstance(Material material) {
        this.material = material;
    }

    public void setParameter(String name, float x) { parameters.put(name, new float[] {x}); }
    public void setParameter(String name, float x, float y, float z) { parameters.put(name, new float[] {x, y, z}); }
    public void setParameter(String name, float x, float y, float z, float w) {
        parameters.put(name, new float[] {x, y, z, w});
    }
    public void setParameter(String name, Texture texture, TextureSampler sampler) { parameters.put(name, texture); }
    public void setParameter(String name, FloatElement type, float[] v, int offset, int count) {
        parameters.put(name, v.clone());
    }

    public void setDoubleSided(boolean doubleSided) {}
    public void setCullingMode(Material.CullingMode mode) {}
    public void setPolygonOffset(float scale, float constant) {}
    public void setDepthCulling(boolean enable) {}
    public void setDepthWrite(boolean enable) {}
}
